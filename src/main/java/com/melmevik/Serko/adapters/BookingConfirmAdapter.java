/*
 * Builds the booking confirmation screen as a RecyclerView list of sections: air, hotel, price
 * warning, potential savings, checklist and a trailing blank spacer. setData reads a
 * BookingParameter, decides which sections and which checklist items apply, and stores that
 * parameter. onCreateViewHolder then inflates a layout per section type, and onBindViewHolder
 * copies the needed parts of the stored parameter into the matching holder. All holders share the
 * adapter's mData and mOnItemClickListener, and taps reach the listener as the tapped view plus a
 * BookingCheckItem. setData must run before any binding, because binding dereferences mData
 * without a null check.
 */
package com.melmevik.Serko.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.Amount;
import com.melmevik.Serko.api.CreditCardPaymentOptionResponse;
import com.melmevik.Serko.api.PaymentOptionResponse;
import com.melmevik.Serko.api.QBFlightFare;
import com.melmevik.Serko.api.QBItemFlight;
import com.melmevik.Serko.api.QBItemHotel;
import com.melmevik.Serko.api.QBSegment;
import com.melmevik.Serko.api.QBSegmentAir;
import com.melmevik.Serko.api.QBSegmentHotel;
import com.melmevik.Serko.api.RoomRate;
import com.melmevik.Serko.api.enums.BookingCheckItem;
import com.melmevik.Serko.api.enums.PaymentMethodTypes;
import com.melmevik.Serko.api.enums.SearchTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.api.responses.CreditCardResponse;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.widget.TooltipWindow;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Every row type is chosen from mViewLists, so what the screen shows is decided entirely in
 * setData; the holders only render.
 */
public class BookingConfirmAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate layouts, create the spacer and read display density; holders use their own
     * itemView context for strings.
     */
    private final Context mContext;

    /**
     * Ordered checklist items rebuilt by setData; their order is the display order, and the item
     * at index 0 is always rendered enabled.
     */
    private List<BookingCheckItem> mCheckLists = new ArrayList<>();
    /**
     * One entry per adapter position; the position's ViewType ordinal is also its RecyclerView
     * view type.
     */
    private List<ViewType> mViewLists = new ArrayList<>();
    /**
     * Null until setData; holders read it and the air credit switch writes useAirCredit back into
     * it.
     */
    private BookingParameter mData;
    /**
     * May stay null; every click path checks it before calling, so taps are ignored without a
     * listener.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * Height of the spacer row in dp, scaled by screen density when the spacer is created.
     */
    private static final int DEFAULT_SPACE = 160;

    /**
     * Only ordinal() is used as the view type, in both getItemViewType and onCreateViewHolder, so
     * reordering constants stays consistent as long as both keep using ordinals.
     */
    enum ViewType {
        AIR,
        HOTEL,
        PRICE_WARNING,
        POTENTIAL_SAVING,
        CHECKLIST,
        SPARE
    }

    /**
     * onItemClick fires for the potential savings row; onCheckItemClick fires for checklist rows
     * and for air and hotel payment rows, carrying the row view and the item it stands for.
     */
    public interface OnItemClickListener {
        void onItemClick(View view);
        void onCheckItemClick(View view, BookingCheckItem checkItem);
    }

    /**
     * The context passed here is kept for inflation and density; data arrives later through
     * setData.
     */
    public BookingConfirmAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View itemView;
        // Each ViewType maps to one layout and holder class; the holder constructor looks up its
        // child views immediately.
        if (viewType == ViewType.AIR.ordinal()) {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.qb_confirm_section_air, parent, false);
            holder = new AirViewHolder(itemView);
        } else if (viewType == ViewType.HOTEL.ordinal()) {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.qb_confirm_section_hotel, parent, false);
            holder = new HotelViewHolder(itemView);
        } else if (viewType == ViewType.PRICE_WARNING.ordinal()) {
            // The price warning uses the base holder, whose hooks are empty, so it shows its
            // layout exactly as inflated and is never bound.
            itemView = LayoutInflater.from(mContext).inflate(R.layout.qb_confirm_price_warning, parent, false);
            holder = new GenericViewHolder(itemView);
        } else if (viewType == ViewType.POTENTIAL_SAVING.ordinal()) {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.qb_confirm_potential_savings, parent, false);
            holder = new PotentialSavingsViewHolder(itemView);
        } else if (viewType == ViewType.CHECKLIST.ordinal()) {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.qb_confirm_section, parent, false);
            holder = new CheckListViewHolder(itemView);
        } else {
            // Any remaining type, in practice SPARE, becomes an empty Space row that setData
            // always puts last.
            itemView = new Space(mContext);
            // Converts dp to pixels and truncates; for example 160 dp at density 2.0 gives 320 px,
            // and at 1.5 gives 240 px.
            int pixels = (int) (DEFAULT_SPACE * mContext.getResources().getDisplayMetrics().density);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixels);
            itemView.setLayoutParams(params);
            holder = new GenericViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's own view type picks the branch; PRICE_WARNING and SPARE fall through with
        // nothing to bind.
        int viewType = holder.getItemViewType();
        if (viewType == ViewType.AIR.ordinal()) {
            // Keeps the air segments in the order getSegments returns them; AirViewHolder treats
            // the first as outbound and the second, if any, as inbound.
            List<QBSegmentAir> segmentAirs = new ArrayList<>();
            for (QBSegment segment : mData.getSegments()) {
                if (SegmentTypes.Air.equals(segment.segmentType)) {
                    segmentAirs.add((QBSegmentAir) segment);
                }
            }
            ((AirViewHolder) holder).init(segmentAirs, mData.getPaymentOptions(), mData.getAirFareTotal(), mData.availableAirCredit, mData.useAirCredit);
        } else if (viewType == ViewType.HOTEL.ordinal()) {
            // Takes the first hotel segment, which setData only lists when it and its selected
            // hotel are non-null; the air fare total is passed so the hotel section's total covers
            // flights plus hotel.
            QBSegmentHotel hotelSegment = (QBSegmentHotel) mData.getSegment(SegmentTypes.Hotel, 0);
            ((HotelViewHolder) holder).init(hotelSegment, mData.getPaymentOptions(), mData.getAirFareTotal());
        } else if (viewType == ViewType.POTENTIAL_SAVING.ordinal()) {
            ((PotentialSavingsViewHolder) holder).init(mData.getPotentialSavings());
        } else if (viewType == ViewType.CHECKLIST.ordinal()) {
            ((CheckListViewHolder) holder).init(mCheckLists);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position maps straight to the section kind stored by setData.
        return mViewLists.get(position).ordinal();
    }

    @Override
    public int getItemCount() {
        return mViewLists.size();
    }

    /**
     * Clears and refills both lists, so calling it again replaces the screen rather than
     * appending; the order of the checks below is the order items appear.
     */
    public void setData(BookingParameter data) {
        mData = data;

        mCheckLists.clear();
        mViewLists.clear();

        // Approver and consultant rows appear only with more than one choice, while the other
        // items need at least one entry or a true flag.
        if (data.hasCreditPaymentOptions()) {
            mCheckLists.add(BookingCheckItem.PaymentOption);
        }
        if (data.getBreakPolicyDataSize() > 0) {
            mCheckLists.add(BookingCheckItem.BreakPolicy);
        }
        // The null check matters because the checklist holder later reads this field's label for
        // the OrderType row.
        if (data.billingreferencefield != null && data.billingreferencefield.getItemCount() > 0) {
            mCheckLists.add(BookingCheckItem.OrderType);
        }
        if (data.getApproversSize() > 1) {
            mCheckLists.add(BookingCheckItem.Approver);
        }
        if (data.getConsultantsSize() > 1) {
            mCheckLists.add(BookingCheckItem.Consultant);
        }
        if (data.getCustomFieldsAvailableSize() > 0) {
            mCheckLists.add(BookingCheckItem.CustomFields);
        }
        if (data.needAcceptFareRules) {
            mCheckLists.add(BookingCheckItem.AcceptFareRules);
        }

        // Any known search type except hotel-only gets an air section; Unknown gets none.
        SearchTypes searchType = data.getSearchTypes();
        if (!searchType.equals(SearchTypes.Unknown) && !searchType.equals(SearchTypes.HotelOnly)) {
            mViewLists.add(ViewType.AIR);
        }
        // Only the three hotel-bearing search types can show a hotel section, and only when a
        // hotel has actually been selected, which protects HotelViewHolder.init from a null hotel.
        if (searchType.equals(SearchTypes.HotelOnly) || searchType.equals(SearchTypes.ReturnFlightWithHotel) || searchType.equals(SearchTypes.OneWayFlightWithHotel)) {
            QBSegmentHotel segment = (QBSegmentHotel) mData.getSegment(SegmentTypes.Hotel, 0);
            if (segment != null && segment.getSelectedHotel() != null) {
                mViewLists.add(ViewType.HOTEL);
            }
        }
        // This row is driven by hasCreditPaymentOption, a different call from the
        // hasCreditPaymentOptions check that adds the PaymentOption checklist item.
        if (data.hasCreditPaymentOption()) {
            mViewLists.add(ViewType.PRICE_WARNING);
        }
        if (data.getPotentialSavings() != null) {
            mViewLists.add(ViewType.POTENTIAL_SAVING);
        }
        // The checklist section is omitted entirely when no item qualified, so CheckListViewHolder
        // never binds an empty list.
        if (mCheckLists.size() > 0) {
            mViewLists.add(ViewType.CHECKLIST);
        }
        // The spacer is always appended last, so the item count is at least one even for an
        // Unknown search with nothing else.
        mViewLists.add(ViewType.SPARE);

        // Full refresh, since both the number of rows and their types may have changed.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Returns false before setData; otherwise the enablement rule lives in BookingParameter.
     */
    private boolean enabledCheckList(BookingCheckItem checkItem) {
        return mData == null ? false : mData.enabledCheckList(checkItem);
    }

    /**
     * Maps each checklist item to its completion state in mData; items not listed here count as
     * not selected. Requires mData to be set.
     */
    private boolean selectedCheckList(BookingCheckItem checkItem) {
        if (checkItem.equals(BookingCheckItem.PaymentOption)) {
            return mData.isSelectedPaymentOption();
        } else if (checkItem.equals(BookingCheckItem.BreakPolicy)) {
            return mData.checkedBreakPolicy();
        } else if (checkItem.equals(BookingCheckItem.OrderType)) {
            return mData.checkedOrderType();
        } else if (checkItem.equals(BookingCheckItem.Approver)) {
            return mData.isSelectedApprover();
        } else if (checkItem.equals(BookingCheckItem.Consultant)) {
            return mData.isSelectedConsultant();
        } else if (checkItem.equals(BookingCheckItem.CustomFields)) {
            return mData.isCompletedCustomField();
        } else if (checkItem.equals(BookingCheckItem.AcceptFareRules)) {
            return mData.acceptedFareRules;
        } else {
            return false;
        }
    }

    /**
     * ViewHolder base
     */
    public class GenericViewHolder extends RecyclerView.ViewHolder {

        protected ViewGroup mTitleLayout;
        protected ViewGroup mContentLayout;

        /**
         * Hooks run in this order from the superclass constructor, so setUpLayout must find
         * mTitleLayout and mContentLayout before title and content use them. Because this happens
         * before subclass field initializers run, subclass fields set in hooks must not have
         * initializers or those values would be overwritten.
         */
        public GenericViewHolder(View view) {
            super(view);
            setUpLayout();
            setUpTitle();
            setUpContent();
        }

        protected void setUpLayout() {}
        protected void setUpTitle() {}
        protected void setUpContent() {}

        protected final Context getContext() {
            return itemView.getContext();
        }

        protected final Resources getResources() {
            return itemView.getResources();
        }

        /**
         * Uses the untheemed Resources.getColor(int) lookup.
         */
        protected final int getColor(int id) {
            return getResources().getColor(id);
        }

        protected final String getString(int id) {
            return getContext().getString(id);
        }

        protected final String getString(int id, Object... formatArgs) {
            return getContext().getString(id, formatArgs);
        }
    }

    /**
     * Renders one row per checklist item inside the section's content layout, rebuilding them on
     * every bind.
     */
    public class CheckListViewHolder extends GenericViewHolder {

        public CheckListViewHolder(View view) {
            super(view);
        }

        @Override
        protected void setUpLayout() {
            mTitleLayout = (ViewGroup) itemView.findViewById(R.id.title_layout);
            mContentLayout = (ViewGroup) itemView.findViewById(R.id.content_layout);
        }

        @Override
        protected void setUpTitle() {
            ImageView icon = (ImageView) mTitleLayout.findViewById(R.id.icon);
            TextView title = (TextView) mTitleLayout.findViewById(R.id.title);

            // The checklist header shows only its text; the icon slot is hidden.
            icon.setVisibility(View.GONE);
            title.setText(R.string.book_trip_header_checklist);
        }

        @Override
        protected void setUpContent() {
        }

        /**
         * index counts rows as they are added, so only the first item gets the forced-enabled
         * state below.
         */
        public void init(List<BookingCheckItem> checkList) {
            int index = 0;
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Recycled holders still contain the previous bind's rows; removing them first
            // prevents duplicates.
            mContentLayout.removeAllViews();
            for (BookingCheckItem checkItem : checkList) {

                // The first item is always enabled; for example with [BreakPolicy, Approver],
                // BreakPolicy is enabled even if mData says otherwise, while Approver follows
                // mData.
                boolean enabled = enabledCheckList(checkItem) || index == 0;
                boolean selected = selectedCheckList(checkItem);

                // hasOption is false only for PaymentOption, which makes that row inert once
                // selected; every other item stays tappable while enabled.
                boolean hasOption = true;
                String title;

                if (checkItem.equals(BookingCheckItem.PaymentOption)) {
                    hasOption = false;
                    title = getString(R.string.book_trip_checklist_item);
                } else if (checkItem.equals(BookingCheckItem.BreakPolicy)) {
                    title = getString(R.string.book_trip_checklist_break_policy);
                } else if (checkItem.equals(BookingCheckItem.OrderType)) {
                    // Uses the server-provided label rather than a string resource; setData
                    // guarantees billingreferencefield is non-null when this item is present.
                    title = mData.billingreferencefield.label;
                } else if (checkItem.equals(BookingCheckItem.Approver)) {
                    title = getString(R.string.book_trip_checklist_authoriser);
                } else if (checkItem.equals(BookingCheckItem.Consultant)) {
                    title = getString(R.string.book_trip_checklist_consultant);
                } else if (checkItem.equals(BookingCheckItem.CustomFields)) {
                    title = getString(R.string.book_trip_checklist_additional_info);
                } else if (checkItem.equals(BookingCheckItem.AcceptFareRules)) {
                    title = getString(R.string.book_trip_checklist_accept_rule);
                } else {
                    title = "";
                }

                // Inflating with attachToRoot false keeps the parent's layout params while letting
                // addView control insertion.
                View itemView = inflater.inflate(R.layout.qb_confirm_checklist_item, mContentLayout, false);
                mContentLayout.addView(itemView);

                updateCheckItemView(itemView, checkItem, title, hasOption, enabled, selected);

                index++;
            }
        }

        /**
         * Applies enablement, selection, click handling and button text to one inflated checklist
         * row.
         */
        private void updateCheckItemView(View view, final BookingCheckItem checkItem, String title, boolean option, boolean enabled, boolean selected) {
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView textView = (TextView) view.findViewById(R.id.title);
            Button optionButton = (Button) view.findViewById(R.id.option);
            ImageView optionArrow = (ImageView) view.findViewById(R.id.option_arrow);

            view.setEnabled(enabled);
            view.setSelected(selected);
            // A row is clickable only when enabled and either it offers an option or is not yet
            // selected; for example a selected PaymentOption row (option false, selected true)
            // gets no listener, while a selected Approver row stays clickable to change.
            view.setOnClickListener(enabled && (option || !selected) ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onCheckItemClick(view, checkItem);
                    }
                }
            } : null);

            // A fully transparent tint leaves the icon as drawn; disabled rows tint it white.
            icon.setColorFilter(enabled ? 0 : Color.WHITE);
            textView.setEnabled(enabled);
            textView.setText(title);

            // BreakPolicy and CustomFields read add or change, AcceptFareRules always reads view,
            // and the rest read select or change; change appears only when the row offers an
            // option and is already selected.
            if (checkItem == BookingCheckItem.BreakPolicy || checkItem == BookingCheckItem.CustomFields) {
                optionButton.setText(option && selected ? R.string.book_trip_checklist_change : R.string.book_trip_checklist_add);
            } else if (checkItem == BookingCheckItem.AcceptFareRules) {
                optionButton.setText(R.string.book_trip_checklist_view);
            } else {
                optionButton.setText(option && selected ? R.string.book_trip_checklist_change : R.string.book_trip_checklist_select);
            }

            // Button and arrow visibility follow the same rule as clickability, so a visible
            // button always means the row responds to taps.
            optionButton.setVisibility(enabled && (option || !selected) ? View.VISIBLE : View.GONE);
            optionArrow.setVisibility(enabled && (option || !selected) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the selected hotel, its payment row and a trip total; init relies on setData having
     * checked that a selected hotel exists.
     */
    public class HotelViewHolder extends GenericViewHolder {

        private ViewGroup mTotalLayout;

        public HotelViewHolder(View view) {
            super(view);
        }

        @Override
        protected void setUpLayout() {
            mTitleLayout = (ViewGroup) itemView.findViewById(R.id.title_layout);
            mContentLayout = (ViewGroup) itemView.findViewById(R.id.content_layout);
        }

        @Override
        protected void setUpTitle() {
            ImageView icon = (ImageView) mTitleLayout.findViewById(R.id.icon);
            TextView title = (TextView) mTitleLayout.findViewById(R.id.title);

            icon.setImageResource(R.drawable.trips_white_hotel);
            title.setText(R.string.book_trip_header_hotel);
        }

        @Override
        protected void setUpContent() {
            // The total layout sits inside the content layout, so it can only be found after
            // setUpLayout has run.
            mTotalLayout = (ViewGroup) mContentLayout.findViewById(R.id.total_layout);
        }

        /**
         * The hotel payment row uses HotelPaymentOption and the option selected for this hotel
         * segment's id.
         */
        public void init(QBSegmentHotel segment, List<PaymentOptionResponse> paymentOptions, Amount costTotal) {
            QBItemHotel hotel = segment.getSelectedHotel();
            setUpHotelItem(mContentLayout.findViewById(R.id.fare_layout), hotel);
            setUpPayment(mContentLayout.findViewById(R.id.payment_layout), BookingCheckItem.HotelPaymentOption, getPaymentOption(paymentOptions, segment.segmentId));
            // With an air total the figure is flights plus hotel, for example 500 plus 300 gives
            // 800; without one it is the hotel amount alone.
            Amount total = costTotal == null ? hotel.getTotalAmount() : costTotal.add(hotel.getTotalAmount());
            setUpTotal(mTotalLayout, total);
        }

        /**
         * Fields that are null or empty are skipped, leaving whatever text the view already holds.
         */
        private void setUpHotelItem(View view, final QBItemHotel entity) {
            TextView hotelName = (TextView) view.findViewById(R.id.hotel_name);
            TextView summary = (TextView) view.findViewById(R.id.summary);
            TextView checkIn = (TextView) view.findViewById(R.id.check_in);
            TextView checkOut = (TextView) view.findViewById(R.id.check_out);
            TextView hotelDescription = (TextView) view.findViewById(R.id.hotel_description);
            TextView currency = (TextView) view.findViewById(R.id.currency);
            TextView amount = (TextView) view.findViewById(R.id.fare_amount);
            ImageView icon = (ImageView) view.findViewById(R.id.provider_icon);

            if (entity.name != null) {
                hotelName.setText(entity.name.name);
            }

            // Check-in and check-out dates are both printed with the shorter date format; both
            // dates must be non-null.
            checkIn.setText(UtilsApp.dtfDateShorter.print(entity.checkInDate));
            checkOut.setText(UtilsApp.dtfDateShorter.print(entity.checkOutDate));

            // More than one night uses the plural string; one night, and also zero, use the
            // singular string, with the count passed as the format argument.
            if (entity.numberOfNights > 1) {
                hotelDescription.setText(getString(R.string.book_trip_hotel_multi_nights, entity.numberOfNights).toUpperCase());
            } else {
                hotelDescription.setText(getString(R.string.book_trip_hotel_single_night, entity.numberOfNights).toUpperCase());
            }

            // Without a room rate, summary, provider icon, price and on-request badge are all left
            // untouched.
            RoomRate roomRate = entity.getRoomRate();
            if (roomRate != null) {
                if (!UtilsText.isEmpty(roomRate.summary)) {
                    summary.setText(roomRate.summary);
                }

                if (roomRate.providerImageUrl != null) {
                    Picasso.get().load(UtilsApp.buildImageUrl(roomRate.providerImageUrl)).into(icon);
                }

                // The room rate's cost only gates the display; the amount shown is the hotel's
                // total amount, with its currency code.
                if (roomRate.cost != null) {
                    Amount entireAmount = entity.getTotalAmount();

                    amount.setText(UtilsApp.getCostString(entireAmount));
                    currency.setText(entireAmount.getCurrencyCode());
                }

                // The on-request badge goes into the title bar's option layout, which
                // setUpFeatureItem clears first so repeated binds do not stack badges.
                if (roomRate.onRequest) {
                    setUpFeatureItem((ViewGroup) mTitleLayout.findViewById(R.id.option_layout));
                }
            }
        }

        /**
         * Renders one payment row and decides whether tapping it lets the user change payment; a
         * null option hides the whole row.
         */
        private void setUpPayment(View view, final BookingCheckItem checkItem, PaymentOptionResponse paymentOption) {
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView title = (TextView) view.findViewById(R.id.title);
            Button option = (Button) view.findViewById(R.id.option);
            ImageView optionArrow = (ImageView) view.findViewById(R.id.option_arrow);

            if (paymentOption != null) {
                if (PaymentMethodTypes.CreditCard.equals(paymentOption.paymentMethodType)) {
                    CreditCardPaymentOptionResponse cardPaymentOption = (CreditCardPaymentOptionResponse) paymentOption;

                    // A card payment is changeable when a new card can be added, more than one
                    // card exists, or the same segment also offers on-account payment.
                    if (cardPaymentOption.canAddNewCreditCard || cardPaymentOption.existingCreditCards.size() > 1 ||
                            mData.getPaymentOption(paymentOption.segmentId, PaymentMethodTypes.OnAccount) != null) {
                        option.setVisibility(View.VISIBLE);
                        optionArrow.setVisibility(View.VISIBLE);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mOnItemClickListener != null) {
                                    mOnItemClickListener.onCheckItemClick(view, checkItem);
                                }
                            }
                        });
                    } else {
                        option.setVisibility(View.GONE);
                        optionArrow.setVisibility(View.GONE);

                        view.setOnClickListener(null);
                    }

                    // Card image and label are set only when a selected card exists and its built
                    // image URL is non-empty; otherwise the title keeps its existing text.
                    CreditCardResponse creditCard = cardPaymentOption.getSelectedCard();
                    if (creditCard != null && !TextUtils.isEmpty(UtilsApp.buildImageUrl(creditCard.imageUrl))) {
                        Picasso.get().load(UtilsApp.buildImageUrl(creditCard.imageUrl)).into(icon);
                        title.setText(creditCard.lastFourDigits + " " + creditCard.nameOnCard);
                    }

                    icon.setVisibility(View.VISIBLE);
                } else {
                    title.setText(R.string.book_trip_payment_onaccount);
                    icon.setVisibility(View.GONE);

                    // On-account payment is changeable only when the same segment also has a
                    // credit card option to switch to.
                    if (mData.getPaymentOption(paymentOption.segmentId, PaymentMethodTypes.CreditCard) != null) {
                        option.setVisibility(View.VISIBLE);
                        optionArrow.setVisibility(View.VISIBLE);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mOnItemClickListener != null) {
                                    mOnItemClickListener.onCheckItemClick(view, checkItem);
                                }
                            }
                        });
                    } else {
                        option.setVisibility(View.GONE);
                        optionArrow.setVisibility(View.GONE);
                        view.setOnClickListener(null);
                    }
                }
            }

            // Visibility is applied last so both branches above share it.
            view.setVisibility(paymentOption != null ? View.VISIBLE : View.GONE);
        }

        private void setUpTotal(View view, Amount amount) {
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView currency = (TextView) view.findViewById(R.id.currency);
            TextView cost = (TextView) view.findViewById(R.id.total);

            title.setText(R.string.book_trip_total_trip);
            currency.setText(amount.getCurrencyCode());
            cost.setText(UtilsApp.getCostString(amount));
        }

        /**
         * Inflates the on-request badge with a question-mark icon that opens an explanatory
         * tooltip when tapped.
         */
        private void setUpFeatureItem(ViewGroup container) {
            // Inflated without a parent, so the layout root's own layout params are not applied;
            // the container supplies defaults on addView.
            View view = LayoutInflater.from(mContext).inflate(R.layout.feature_item, null, false);

            ImageView icon = (ImageView) view.findViewById(R.id.feature_icon);
            TextView featureView = (TextView) view.findViewById(R.id.feature_text);
            ImageView extra = (ImageView) view.findViewById(R.id.extra_feature_icon);

            icon.setImageResource(R.drawable.small_orange_circle_alert_fill);
            featureView.setText(getString(R.string.hotel_fare_on_request));
            featureView.setTextColor(getColor(R.color.text_standard));

            extra.setImageResource(R.drawable.grey_question_mark_fill);
            extra.setVisibility(View.VISIBLE);
            extra.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setUpTooltip(view, getString(R.string.book_trip_hotel_on_request));
                }
            });

            // Replaces any previous badge so the container holds exactly one.
            container.removeAllViews();
            container.addView(view);
        }

        /**
         * A new tooltip window is created on every tap and anchored to the tapped icon.
         */
        private void setUpTooltip(View view, String content) {
            TooltipWindow tooltipWindow = new TooltipWindow(getContext());
            tooltipWindow.setText(content);
            tooltipWindow.show(view);
        }

        /**
         * Returns the first option that matches the segment id and is marked selected; null when
         * the list is null, empty or has no selected match.
         */
        private PaymentOptionResponse getPaymentOption(List<PaymentOptionResponse> paymentOptionList, int segmentId) {
            if (paymentOptionList != null && paymentOptionList.size() > 0) {
                for (PaymentOptionResponse paymentOption : paymentOptionList) {
                    if (segmentId == paymentOption.segmentId && paymentOption.selected) {
                        return paymentOption;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Shows one or two flights with their payment rows, an optional air credit switch and the
     * flights total.
     */
    public class AirViewHolder extends GenericViewHolder {

        /**
         * Outbound holds the first flight only on two-segment trips; primary holds the inbound
         * flight, or the only flight on one-segment trips.
         */
        private ViewGroup mOutboundLayout;
        private ViewGroup mPrimaryLayout;
        private ViewGroup mTotalLayout;
        private ViewGroup mAirCreditLayout;

        public AirViewHolder(View view) {
            super(view);
        }

        @Override
        protected void setUpLayout() {
            mTitleLayout = (ViewGroup) itemView.findViewById(R.id.title_layout);
            mContentLayout = (ViewGroup) itemView.findViewById(R.id.content_layout);
        }

        @Override
        protected void setUpTitle() {
            ImageView icon = (ImageView) mTitleLayout.findViewById(R.id.icon);
            TextView title = (TextView) mTitleLayout.findViewById(R.id.title);

            icon.setImageResource(R.drawable.trips_white_plane);
            title.setText(R.string.book_trip_header_flights);
        }

        @Override
        protected void setUpContent() {
            mOutboundLayout = (ViewGroup) mContentLayout.findViewById(R.id.outbound_layout);
            mPrimaryLayout = (ViewGroup) mContentLayout.findViewById(R.id.primary_layout);
            mTotalLayout = (ViewGroup) mContentLayout.findViewById(R.id.total_layout);
            mAirCreditLayout = (ViewGroup) mContentLayout.findViewById(R.id.air_credit_layout);
        }

        /**
         * Requires a non-empty segment list and a non-null costTotal, since both are dereferenced
         * without checks.
         */
        public void init(List<QBSegmentAir> segmentAirList, List<PaymentOptionResponse> paymentOptions, Amount costTotal, Amount availableAirCredit, boolean useAirCredit) {
            QBItemFlight outbound = segmentAirList.get(0).getSelectedFlight();

            BookingCheckItem checkItem = BookingCheckItem.OutboundPaymentOption;
            BookingCheckItem paymentCheckItem;
            QBItemFlight inbound = null;

            // The outbound segment's selected option starts as the candidate for its own payment
            // row.
            int outboundSegmentId = segmentAirList.get(0).segmentId;
            PaymentOptionResponse paymentOption = getPaymentOption(paymentOptions, outboundSegmentId);

            // Two or more segments: the first goes to the outbound block and the second to the
            // primary block; any further segments are ignored.
            if (segmentAirList.size() > 1) {
                int inboundSegmentId = segmentAirList.get(1).segmentId;

                PaymentOptionResponse inboundPaymentOption = getPaymentOption(paymentOptions, inboundSegmentId);
                // True whenever the inbound segment has any payment option, selected or not,
                // because a selected one also makes the count non-zero.
                if (inboundPaymentOption != null || getPaymentOptionsSize(paymentOptions, inboundSegmentId) > 0) {
                    paymentCheckItem = BookingCheckItem.InboundPaymentOption;
                    // The outbound row is set up before the general zero-total check further down,
                    // so it needs its own check; a total of 0.00 or less hides it.
                    if (costTotal.value.compareTo(BigDecimal.ZERO) <= 0) {
                        paymentOption = null;
                    }
                } else {
                    // No inbound payment option: the outbound one is shown as the single payment row
                    paymentCheckItem = BookingCheckItem.PaymentOption;
                    // The outbound option moves into the primary slot and the outbound row is
                    // hidden by passing null.
                    inboundPaymentOption = paymentOption;
                    paymentOption = null;
                }

                inbound = segmentAirList.get(1).getSelectedFlight();
                setUpFlightItem(mOutboundLayout.findViewById(R.id.outbound_fare_layout), outbound);
                setUpPayment(mOutboundLayout.findViewById(R.id.outbound_payment_layout), checkItem, paymentOption);
                mOutboundLayout.setVisibility(View.VISIBLE);
                // From here paymentOption is the one shown under the primary flight.
                paymentOption = inboundPaymentOption;
            } else {
                // Single segment: the one flight is shown in the primary block, paid under
                // OutboundPaymentOption, while the outbound block keeps its inflated visibility.
                inbound = outbound;
                paymentCheckItem = checkItem;
            }
            // A total of zero or less hides the primary payment row; for example a costTotal of
            // 0.00 compares equal to zero, so both payment rows end up hidden on a two-segment
            // trip.
            paymentOption = costTotal.value.compareTo(BigDecimal.ZERO) <= 0 ? null : paymentOption;

            setUpFlightItem(mPrimaryLayout.findViewById(R.id.primary_fare_layout), inbound);
            setUpPayment(mPrimaryLayout.findViewById(R.id.primary_payment_layout), paymentCheckItem, paymentOption);
            setUpAirCredit(mAirCreditLayout, availableAirCredit, useAirCredit);
            setUpTotal(mTotalLayout, costTotal);
        }

        /**
         * Fills one flight card; most fields are set only when their source is non-null, leaving
         * the view's current text otherwise.
         */
        private void setUpFlightItem(View view, final QBItemFlight entity) {
            ImageView icon = (ImageView) view.findViewById(R.id.flight_icon);
            ImageView codeShareIcon = (ImageView) view.findViewById(R.id.code_share_icon);
            ImageView fareIcon = (ImageView) view.findViewById(R.id.flight_fare_icon);
            TextView airline = (TextView) view.findViewById(R.id.flight_number);
            TextView codeAirline = (TextView) view.findViewById(R.id.code_share_number);
            TextView description = (TextView) view.findViewById(R.id.flight_description);
            TextView type = (TextView) view.findViewById(R.id.flight_type);
            TextView departure = (TextView) view.findViewById(R.id.flight_departure);
            TextView destination = (TextView) view.findViewById(R.id.flight_destination);
            TextView fare = (TextView) view.findViewById(R.id.flight_detail);
            TextView amount = (TextView) view.findViewById(R.id.fare_amount);
            TextView currency = (TextView) view.findViewById(R.id.currency);

            if (entity.airlineImageUrl != null) {
                Picasso.get().load(UtilsApp.buildImageUrl(entity.airlineImageUrl)).into(icon);
            }

            if (entity.codeShareAirlineImageUrl != null) {
                Picasso.get().load(UtilsApp.buildImageUrl(entity.codeShareAirlineImageUrl)).into(codeShareIcon);
            }

            // The codeshare icon is hidden whenever there is no codeshare image URL, so a loaded
            // image never lingers for a flight without one.
            codeShareIcon.setVisibility(entity.codeShareAirlineImageUrl != null ? View.VISIBLE : View.GONE);

            // Builds the uppercased airline name plus a space, then appends the flight number; for
            // example name Sample Air and number ab12 become SAMPLE AIR AB12. Without an airline,
            // the number is appended to the view's current text.
            if (entity.airline != null) {
                String airlineString = entity.airline.name.toUpperCase();
                String flightNumber = airlineString + " ";
                airline.setText(flightNumber);
            }
            if (entity.flightNumber != null) {
                String flightNumber = airline.getText().toString() + entity.flightNumber.toUpperCase();
                airline.setText(flightNumber);
            }

            if (entity.codeShareAirline != null) {
                String codeAirlineString = getString(R.string.book_trip_codeshare, entity.codeShareAirline.name).toUpperCase();
                String codeFlightNumber = codeAirlineString + " ";
                codeAirline.setText(codeFlightNumber);
            }

            codeAirline.setVisibility(entity.codeShareAirline == null ? View.GONE : View.VISIBLE);

            // Departure and arrival airports must both be non-null; the connector word is a fixed
            // literal, not a string resource.
            description.setText(entity.departAirport.name + " to " + entity.arriveAirport.name);

            type.setText(selectFlightType(entity));

            if (entity.departDateTime != null) {
                DateTime dateTime = new DateTime(entity.departDateTime.getLocal());
                departure.setText(UtilsApp.dtfDateFlight.print(dateTime));
            }
            if (entity.arriveDateTime != null) {
                DateTime arriveDateTime = new DateTime(entity.arriveDateTime.getLocal());
                destination.setText(UtilsApp.dtfDateFlight.print(arriveDateTime));
            }

            // Fare details come from the selected fare and appear only when the flight has at
            // least one fare.
            if (entity.fares != null && entity.fares.size() > 0) {
                QBFlightFare flightFare = entity.getSelectedFare();

                fareIcon.setImageResource(QBFlightFare.getBaggageTypeIcon(flightFare));

                if (flightFare.cabinClass != null) {
                    fare.setText(flightFare.cabinClass.toUpperCase());
                }

                // The currency falls back to the user profile currency when the fare cost or its
                // currency is missing, while the amount shown is the fare's final cost.
                String fareCurrency = flightFare.cost != null && flightFare.cost.currency != null ? flightFare.cost.currency.code : AppApplication.getProfile().currency.code;
                amount.setText(UtilsApp.getCostString(flightFare.getFinalCost()));
                currency.setText(fareCurrency);
            }
        }

        /**
         * Chooses the stop label: zero stops reads direct, one stop names the first leg's arrival
         * airport when there are several legs, and more stops show the count.
         */
        private String selectFlightType(QBItemFlight flight) {
            String output;
            if (flight.stops == 0) {
                output = getString(R.string.flight_direct);
            } else if (flight.stops == 1) {
                // One stop with a single leg has no intermediate airport to name, so the generic
                // stop text is used.
                if (flight.flightLegs.size() == 1) {
                    output = getString(R.string.flight_stop);
                } else {
                    output = getString(R.string.flight_via, flight.flightLegs.get(0).arriveAirport.name);
                }
            } else {
                // Two or more stops pass the number as text; for example 2 stops formats the
                // string with 2. Negative values also land here.
                output = getString(R.string.flight_stops, "" + flight.stops);
            }
            return output.toUpperCase();
        }

        /**
         * A null credit amount hides the section; otherwise the switch reflects and edits
         * mData.useAirCredit.
         */
        private void setUpAirCredit(View view, Amount amount, boolean useAirCredit) {
            boolean show = amount != null;
            if (show) {
                Switch itemSwitch = (Switch) view.findViewById(R.id.use_air_credit);
                TextView title = (TextView) view.findViewById(R.id.title);
                TextView currency = (TextView) view.findViewById(R.id.currency);
                TextView balance = (TextView) view.findViewById(R.id.amount);

                // The old listener is removed before setChecked so restoring state during binding
                // does not fire it.
                itemSwitch.setOnCheckedChangeListener(null);
                itemSwitch.setChecked(useAirCredit);
                itemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes the choice into the shared BookingParameter and rebinds the whole
                        // list so every section re-reads it.
                        mData.useAirCredit = isChecked;
                        notifyDataSetChanged();
                    }
                });
                title.setText(R.string.book_trip_apply_airline_credit);
                currency.setText(amount.getCurrencyCode());
                // The balance is shown negated, so an available credit of 50 is displayed as minus
                // 50.
                balance.setText(UtilsApp.getCostString(amount.multiply(-1)));
                view.setSelected(useAirCredit);
            }
            // Hidden when there is no credit amount, so a recycled view never shows a previous
            // balance.
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        /**
         * Same rules as the hotel payment row: a card is changeable with a new-card option,
         * several cards or an on-account alternative; on-account is changeable with a card
         * alternative; a null option hides the row.
         */
        private void setUpPayment(View view, final BookingCheckItem checkItem, PaymentOptionResponse paymentOption) {
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView title = (TextView) view.findViewById(R.id.title);
            Button option = (Button) view.findViewById(R.id.option);
            ImageView optionArrow = (ImageView) view.findViewById(R.id.option_arrow);

            if (paymentOption != null) {
                if (PaymentMethodTypes.CreditCard.equals(paymentOption.paymentMethodType)) {
                    CreditCardPaymentOptionResponse cardPaymentOption = (CreditCardPaymentOptionResponse) paymentOption;

                    if (cardPaymentOption.canAddNewCreditCard || cardPaymentOption.existingCreditCards.size() > 1 ||
                            mData.getPaymentOption(paymentOption.segmentId, PaymentMethodTypes.OnAccount) != null) {
                        option.setVisibility(View.VISIBLE);
                        optionArrow.setVisibility(View.VISIBLE);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mOnItemClickListener != null) {
                                    mOnItemClickListener.onCheckItemClick(view, checkItem);
                                }
                            }
                        });
                    } else {
                        option.setVisibility(View.GONE);
                        optionArrow.setVisibility(View.GONE);

                        view.setOnClickListener(null);
                    }

                    CreditCardResponse creditCard = cardPaymentOption.getSelectedCard();
                    if (creditCard != null && !TextUtils.isEmpty(UtilsApp.buildImageUrl(creditCard.imageUrl))) {
                        Picasso.get().load(UtilsApp.buildImageUrl(creditCard.imageUrl)).into(icon);
                        title.setText(creditCard.lastFourDigits + " " + creditCard.nameOnCard);
                    }

                    icon.setVisibility(View.VISIBLE);
                } else {
                    title.setText(R.string.book_trip_payment_onaccount);
                    icon.setVisibility(View.GONE);

                    if (mData.getPaymentOption(paymentOption.segmentId, PaymentMethodTypes.CreditCard) != null) {
                        option.setVisibility(View.VISIBLE);
                        optionArrow.setVisibility(View.VISIBLE);

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mOnItemClickListener != null) {
                                    mOnItemClickListener.onCheckItemClick(view, checkItem);
                                }
                            }
                        });
                    } else {
                        option.setVisibility(View.GONE);
                        optionArrow.setVisibility(View.GONE);
                        view.setOnClickListener(null);
                    }
                }
            }

            view.setVisibility(paymentOption != null ? View.VISIBLE : View.GONE);
        }

        /**
         * The flights total is shown as passed in, with no hotel amount added.
         */
        private void setUpTotal(View view, Amount amount) {
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView currency = (TextView) view.findViewById(R.id.currency);
            TextView cost = (TextView) view.findViewById(R.id.total);

            title.setText(R.string.book_trip_total_flights);
            currency.setText(amount.getCurrencyCode());
            cost.setText(UtilsApp.getCostString(amount));
        }

        /**
         * Returns the first selected option for the segment id, or null when none is selected or
         * the list is null or empty.
         */
        private PaymentOptionResponse getPaymentOption(List<PaymentOptionResponse> paymentOptionList, int segmentId) {
            if (paymentOptionList != null && paymentOptionList.size() > 0) {
                for (PaymentOptionResponse paymentOption : paymentOptionList) {
                    if (segmentId == paymentOption.segmentId && paymentOption.selected) {
                        return paymentOption;
                    }
                }
            }
            return null;
        }

        /**
         * Reports whether any option, selected or not, exists for the segment: 1 or 0, not a
         * count, so three options still return 1.
         */
        public int getPaymentOptionsSize(List<PaymentOptionResponse> paymentOptionList, int segmentId) {
            if (paymentOptionList != null && paymentOptionList.size() > 0) {
                for (PaymentOptionResponse paymentOption : paymentOptionList) {
                    if (segmentId == paymentOption.segmentId) {
                        return 1;
                    }
                }
            }
            return 0;
        }
    }

    /**
     * Shows the potential saving and forwards taps on the whole row to onItemClick.
     */
    public class PotentialSavingsViewHolder extends GenericViewHolder {

        private TextView mCurrency;
        private TextView mAmount;

        public PotentialSavingsViewHolder(View view) {
            super(view);
        }

        @Override
        protected void setUpContent() {
            // The currency and amount views are looked up directly on itemView; this holder uses
            // no title or content layouts.
            mCurrency = (TextView) itemView.findViewById(R.id.currency);
            mAmount = (TextView) itemView.findViewById(R.id.amount);
        }

        /**
         * The click listener is attached only when an amount is present; setData adds this row
         * only when potential savings are non-null.
         */
        public void init(Amount amount) {
            if (amount != null) {
                mCurrency.setText(amount.getCurrencyCode());
                mAmount.setText(UtilsApp.getCostString(amount));

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(view);
                        }
                    }
                });
            }
        }
    }
}
