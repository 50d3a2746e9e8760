/*
 * A view pager used as a stack of pages: createAdapter wraps the pager's existing children in an
 * adapter, pushView adds a page on top, and popView drops the top page. Scroll progress and
 * settled page changes go to a single CurrentItemChangedListener, and lastItemComplete filters out
 * repeated reports of the same settled page. Window insets are handed to each child as a separate
 * copy. createAdapter must run before pushView or popView, since both go through the adapter.
 */
package com.daltevo.netplayer.controls;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class TopLevelViewPager extends ViewPagerEx {
    private CurrentItemChangedListener currentItemChangedListener;
    private ViewViewAdapter myAdapter;
    /**
     * -1 matches no page index, so the first completion report always reaches the listener.
     */
    private int lastItemComplete=-1;

    public interface CurrentItemChangedListener{
        void onScrollOffsetChanged(float value);
        void onSetCurrentItemComplete(int value);
    }
    public TopLevelViewPager(Context context) {
        super(context);
        initMe();
    }

    public TopLevelViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMe();
    }

    private void initMe(){
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                dispatchScrollOffsetChanging(positionOffset);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When scrolling settles, the final page is reported and the offset is forced to
                // 1, so listeners see the end of the transition.
                if(state == ViewPager.SCROLL_STATE_IDLE){
                    dispatchCurrentItemComplete(getCurrentItem());
                    dispatchScrollOffsetChanging(1);
                }
            }
        });
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets windowInsets) {
        return windowInsets;
    }

    @Override
    public WindowInsets dispatchApplyWindowInsets(WindowInsets windowInsets) {
        // Insets that are already consumed are passed on unchanged without visiting the children.
        if(windowInsets.isConsumed()){
            return windowInsets;
        }
        int childCount = getChildCount();
        for(int i=0;i<childCount;i++){
            // Each child gets its own copy, so one child consuming insets does not hide them from
            // its siblings. The original is returned untouched.
            WindowInsets windowInsetsCopy = new WindowInsets(windowInsets);
            View child = getChildAt(i);
            child.dispatchApplyWindowInsets(windowInsetsCopy);
        }
        return windowInsets;
    }

    public void createAdapter(){
        myAdapter = new ViewViewAdapter(this);
        setAdapter(myAdapter);
    }
    public void pushView(View v){
        // The view is attached first, so instantiateItem finds it already present and does not add
        // it again.
        addView(v);
        myAdapter.pushChild(v);
    }
    public void popView(){
        // Only the adapter list shrinks here. getItemPosition then returns POSITION_NONE for the
        // removed view, and the pager takes it out through destroyItem.
        myAdapter.popChild();
    }


    private class ViewViewAdapter extends PagerAdapter{
        private List<View> items = new ArrayList<View>();
        /**
         * The list is seeded with the children present at creation, in child order, as the initial
         * pages.
         */
        public ViewViewAdapter(ViewGroup parent){
            for(int i=0;i<parent.getChildCount();i++){
                items.add(parent.getChildAt(i));
            }
        }
        public void pushChild(View v){
            items.add(v);
            super.notifyDataSetChanged();
        }
        public void popChild(){
            // On an empty stack the index is -1, and ArrayList throws IndexOutOfBoundsException.
            items.remove(items.size() - 1);
            super.notifyDataSetChanged();
        }


        @Override
        public Object instantiateItem(ViewGroup rel, int pos) {
            View rootv = items.get(pos);
            boolean found = false;
            // Adding a view that already has a parent throws, so the view is added only if it is
            // missing from the container.
            for(int i=0;i<rel.getChildCount();i++){
                if(rel.getChildAt(i) == rootv){
                    found = true;
                    break;
                }
            }
            if (!found) {
                rel.addView(rootv);
            }
            return rootv;
        }

        @Override
        public void destroyItem(ViewGroup rel, int pos, Object view) {
            rel.removeView((View) view);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
        @Override
        public void restoreState(Parcelable saved, ClassLoader loader) {
            super.restoreState(saved, loader);
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Pages are matched by identity: those still in the list keep their place, and
            // anything else is removed by the pager.
            for(int i=0;i<items.size();i++){
                if(items.get(i) == object){
                    return POSITION_UNCHANGED;
                }
            }
            return POSITION_NONE;
        }

    }


    private void dispatchScrollOffsetChanging(float value){
        if(currentItemChangedListener != null){
            currentItemChangedListener.onScrollOffsetChanged(value);
        }
    }
    private void dispatchCurrentItemComplete(int value){
        if(lastItemComplete != value) {
            lastItemComplete = value;
            if (currentItemChangedListener != null) {
                currentItemChangedListener.onSetCurrentItemComplete(value);
            }
        }
    }



    public void setCurentItemChangedListener(CurrentItemChangedListener value){
        this.currentItemChangedListener = value;
    }

    /**
     * Both branches of the two-argument overload end by reporting the item, so this overload
     * always reports completion. The lastItemComplete filter still applies.
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Selecting the page already shown still reports completion, which is dropped if that page
        // was the last one reported.
        if(item==getCurrentItem()){
            dispatchCurrentItemComplete(item);
            return;
        }
        super.setCurrentItem(item, smoothScroll);
        // A smooth scroll reports completion later, when the scroll state returns to idle.
        if(!smoothScroll) {
            dispatchCurrentItemComplete(item);
        }
    }
}
