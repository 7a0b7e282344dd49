/*
 * Draws one showcase row: the owner's name, an optional subtitle, and a horizontal strip of offer
 * mini-views that each setContent call rebuilds. A tap on any mini-view goes to the listener
 * together with the row's owner and that offer's id.
 */
package com.tellazo.shoppoints.ui.showcase;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.shoppoints.R;
import com.tellazo.shoppoints.model.Offer;
import com.tellazo.shoppoints.model.OffersOwner;
import com.tellazo.shoppoints.ui.accumulate.OfferPageMiniView;
import com.tellazo.utils.DIPConvertor;

import java.util.List;

public class ShowcaseCell extends LinearLayout {

    private TextView titleView;
    private TextView subtitleView;

    private LinearLayout offersContainer;

    private OnOfferClickedListener listener;
    private OffersOwner entity;

    public interface OnOfferClickedListener {
        void onOfferClicked(OffersOwner entity, Offer.OfferType offerType, int offerId);
    }

    /**
     * One instance serves every mini-view in the row; it casts the tapped view back to
     * OfferPageMiniView and always reports the offer as BASE_OFFER, and does nothing when no
     * listener is set.
     */
    private OnClickListener onCellClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                OfferPageMiniView cell = (OfferPageMiniView)v;
                Offer offer = cell.getOffer();
                listener.onOfferClicked(entity, Offer.OfferType.BASE_OFFER, offer.getId());
            }
        }
    };

    public ShowcaseCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The child views can only be found once inflation is done, so setContent must not run before
     * this.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (TextView)findViewById(R.id.titleView);
        subtitleView = (TextView)findViewById(R.id.subtitleView);

        offersContainer = (LinearLayout)findViewById(R.id.offersContainer);
    }

    /**
     * entity must not be null because its name is read; an empty offers list leaves the strip
     * empty after clearing it.
     */
    public void setContent(OffersOwner entity, String subtitle, List<Offer> offers) {

        this.entity = entity;

        titleView.setText(entity.getName());
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(subtitle);
        }

        // Removes the cells from an earlier call so a reused row does not pile up offers.
        offersContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < offers.size(); i++) {
            Offer offer = offers.get(i);
            // The view is inflated without a parent, so its size comes from the params passed to
            // addView below.
            OfferPageMiniView cell = (OfferPageMiniView)inflater.inflate(R.layout.offer_page_mini_view, null);
            cell.setOffer(offer);
            cell.setOnClickListener(onCellClickListener);

            // Each cell is 122 by 120 dp, with 8 dp at the outer edges and 6 dp between cells;
            // with three offers the left margins are 8, 6, 6 and the right margins 0, 0, 8, and a
            // single offer gets 8 on both sides.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DIPConvertor.dptopx(122), DIPConvertor.dptopx(120));
            params.leftMargin = ( i == 0 ) ? DIPConvertor.dptopx(8) : DIPConvertor.dptopx(6);
            params.rightMargin = ( i == offers.size() - 1 ) ? DIPConvertor.dptopx(8) : 0;

            offersContainer.addView(cell, params);
        }
    }

    public OnOfferClickedListener getListener() {
        return listener;
    }

    public void setListener(OnOfferClickedListener listener) {
        this.listener = listener;
    }
}
