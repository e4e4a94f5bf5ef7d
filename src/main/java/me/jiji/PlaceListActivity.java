/*
 * Shows recommended places: initView sets the list layout and calls the base initWith with
 * RecommendPlaceData, no transit and PlaceAdapter, and the base class builds the adapter in
 * onStart. The navigation bar's back button closes the screen.
 */
package me.jiji;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.data.RecommendPlaceData;
import me.jiji.adapter.PlaceAdapter;
import me.jiji.view.NavigationBar;

public class PlaceListActivity extends ListDataActivity {

	@Override
	protected void initNavigationBar() {
		mNavigationBar.setLeftButtonResource(R.drawable.navi_back);
		mNavigationBar.setCenterString(R.string.recommemd_place);
		mNavigationBar.setNavigationBarClickListener(new NavigationBar.NavigationBarClickListener() {
			@Override public void onRightButtonClick() {
			}
			@Override public void onLeftButtonClick() {
				finish();
			}
			@Override public void onCenterClick() {
			}			
		});
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    void initView() {
        // setContentView must come first, because initWith looks up R.id.listview and the
        // navigation bar in this layout.
        setContentView(R.layout.activity_list);
        initWith(RecommendPlaceData.class, null, PlaceAdapter.class);
    }
    
    public static void launch(Context context) {
        Intent intent = new Intent(context, PlaceListActivity.class);
        context.startActivity(intent);
    }

    /**
     * Long clicks reported by the adapter are ignored on this screen.
     */
    @Override
    public void onItemLongClick(String name, int identifier, Object object) {
    }

}
