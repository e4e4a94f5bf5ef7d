/*
 * Lets a tab strip ask a pager adapter for each page's icon resource.
 */
package me.jiji.view;

/**
 * A pager adapter that can name an icon for each page; 0 means none.
 */
public interface IconPagerAdapter {
	int getIconResId(int index);
}
