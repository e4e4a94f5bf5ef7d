/*
 * A badge view showing the shared MessageNumber total, kept up to date through DataListener
 * events. alloc retains that object and registers this view; dealloc unregisters and releases it,
 * so the two must be called in pairs, alloc first. Each event for that object rewrites the count
 * text and restarts an endless fading blink.
 */
package me.jiji.view;

import android.content.Context;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import me.data.Common;
import me.data.Data;
import me.data.DataListener;
import me.data.MessageNumber;

public class MessageBadgeView extends FrameLayout implements DataListener {
  MessageNumber mData;
  TextView textView ;

  public MessageBadgeView(Context context){
    super(context);
    initView();
  }

  private void initView() {
    // The right padding of 20 px keeps the badge off the parent's edge.
    this.setPadding(0, 0, 20, 0);
    setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    // The image view is added with no drawable set here.
    ImageView  imageView = new ImageView(getContext());
    addView(imageView);
    textView = new TextView(getContext());
    textView.setTextColor(0xffaf1d0f);
    textView.setTextSize(11);
    FrameLayout.LayoutParams params= new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    params.gravity=Gravity.CENTER;
    params.bottomMargin=5;
    textView.setLayoutParams(params);
    textView.setGravity(Gravity.CENTER);
    addView(textView);
  }

  public void alloc() {
    mData  = Common.GetSingletonsInstance().mMessageNumber;
    // Retained here and released in dealloc, so the count object stays alive while this view
    // listens.
    mData.retain();
    mData.AddListener(this);
  }
  public void dealloc() {
    // The listener is removed before mData is nulled, since DataEvent reads mData.
    mData.RemoveListener(this);
    mData.release();
    mData = null;
  }

  @Override
  public void DataEvent(Data data, int error, int op,  String str_error, Object[] otherInfo) {
    // Events from any other Data object are ignored.
    if (data == mData) {
      updateText(mData.totalNum());
    }
  }

  public void blink() {
    // Clearing first keeps repeated updates from stacking animations.
    textView.clearAnimation();
    AlphaAnimation alpha =  new AlphaAnimation(1,0);
    alpha.setDuration(1000);
    alpha.setRepeatCount(Animation.INFINITE);
    textView.startAnimation(alpha);
  }

  /**
   * Examples: 150 shows "99+", 7 shows "7", zero or less shows nothing; the blink restarts in
   * every case.
   */
  private void updateText(int num) {
    if (num > 99) {
      textView.setText("99+");
    }
    else if (num > 0) {
      textView.setText(""   +  num);
    } else {
      textView.setText("");
    }
    blink();
  }

}
