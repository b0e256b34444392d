package com.bravevik.internals;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

/**
 * The stack of swipe cards: shows its adapter's cards from the first one on, the top card over the
 * next one, and throws the top card off with swipe.
 */
public class CardStackView extends FrameLayout {
    private ArrayAdapter<?> adapter;
    private int top;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showCards();
        }
    };

    public CardStackView(Context context) {
        super(context);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        top = 0;
        showCards();
    }

    /**
     * Throws the top card towards the point, given relative to where the card stands, tilting it
     * the way it goes, and then brings the next card up.
     */
    public void swipe(Point point, SwipeDirection direction) {
        View card = getChildAt(getChildCount() - 1);
        if (card == null) {
            return;
        }
        top++;
        card.animate()
                .translationX(point.x)
                .translationY(point.y)
                .rotation(direction == SwipeDirection.Right ? 20 : -20)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        showCards();
                    }
                });
    }

    private void showCards() {
        removeAllViews();
        // The next card goes in first, so that the top card is drawn over it.
        for (int i = Math.min(top + 1, adapter.getCount() - 1); i >= top; i--) {
            addView(adapter.getView(i, null, this));
        }
    }
}
