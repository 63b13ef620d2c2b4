/*
 * Lets the user choose how one booking segment is paid: an on-account option, one of the existing
 * credit cards, or a new card scanned with card.io. onCreate maps the current check item to a
 * segment id and a title, then loads that segment's payment options. ViewAdapter turns those
 * options into rows. Tapping a row marks one option selected and advances the booking flow. The
 * add-card row instead launches the scanner; onActivityResult posts the scanned card to the
 * itinerary, and PostCreditCardRequestListener adds the returned card to the local options and
 * selects it. mPaymentOption is set by newCardRegistration, and the scan result, the post and the
 * listener all read it.
 */
package com.melmevik.Serko.fragments.quickbooking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.api.CreditCardPaymentOptionResponse;
import com.melmevik.Serko.api.PaymentOptionResponse;
import com.melmevik.Serko.api.QBSegment;
import com.melmevik.Serko.api.enums.BookingCheckItem;
import com.melmevik.Serko.api.enums.PaymentMethodTypes;
import com.melmevik.Serko.api.enums.SegmentTypes;
import com.melmevik.Serko.api.requests.CreditCardPostRequest;
import com.melmevik.Serko.api.responses.CreditCardResponse;
import com.melmevik.Serko.core.BookingParameter;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.network.ApiClient;
import com.squareup.picasso.Picasso;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

public class BookTripSelectCardFragment extends BookTripBaseFragment {

  private RecyclerView mRecyclerView;
  private ViewGroup mRootView;
  private ViewAdapter mViewAdapter;

  private String mTitle;
  /**
   * Segment whose payment options this screen lists, chosen in onCreate from the current check
   * item.
   */
  private int mSegmentId;
  /**
   * Credit-card option the current scan belongs to. It is only assigned in newCardRegistration, so
   * onActivityResult, addCreditCard and the request listener all depend on an earlier tap on the
   * add-card row.
   */
  private CreditCardPaymentOptionResponse mPaymentOption;
  /**
   * Same list instance the adapter shows; selectPayment flips the selected flags of these objects
   * in place.
   */
  private List<PaymentOptionResponse> mPaymentOptions;

  /**
   * Matches the scan launched in newCardRegistration with its result in onActivityResult.
   */
  private static final int MY_SCAN_REQUEST_CODE = 100;

  /**
   * Assigns the inherited bookingParameter and currentPosition fields directly instead of passing
   * them through an arguments bundle.
   */
  public static Fragment newInstance(BookingParameter bookingParameter, int currentPosition) {
    BookTripSelectCardFragment fragment = new BookTripSelectCardFragment();
    fragment.bookingParameter = bookingParameter;
    fragment.currentPosition = currentPosition;
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Outbound uses the first air segment (index 0) and inbound the second (index 1); hotel uses
    // the first hotel segment; a plain PaymentOption uses the first air segment. Any other check
    // item leaves mSegmentId at 0 and mTitle null.
    BookingCheckItem checkItem = getCurrentCheckItem();
    if (checkItem.equals(BookingCheckItem.OutboundPaymentOption)) {
      mSegmentId = bookingParameter.getSegment(SegmentTypes.Air, 0).segmentId;
      mTitle = getString(R.string.book_trip_select_card_outbound);

    } else if (checkItem.equals(BookingCheckItem.InboundPaymentOption)) {
      mSegmentId = bookingParameter.getSegment(SegmentTypes.Air, 1).segmentId;
      mTitle = getString(R.string.book_trip_select_card_inbound);

    } else if (checkItem.equals(BookingCheckItem.HotelPaymentOption)) {
      mSegmentId = bookingParameter.getSegment(SegmentTypes.Hotel, 0).segmentId;
      mTitle = getString(R.string.book_trip_select_card_hotel);

    } else if (checkItem.equals(BookingCheckItem.PaymentOption)) {
      mSegmentId = bookingParameter.getSegment(SegmentTypes.Air, 0).segmentId;
      mTitle = getString(R.string.book_trip_select_payment_method);

    }

    // The options are fetched once per fragment instance, and this same list is later handed to
    // the adapter.
    mPaymentOptions = bookingParameter.getPaymentOptions(mSegmentId);
  }


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setTitleText(mTitle);

    // The root view is cached, so inflation and adapter setup happen only once per fragment
    // instance, even when the view is recreated.
    if (mRootView == null) {
      mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_card_selection, container, false);
      mRecyclerView = mRootView.findViewById(R.id.recycler_view);

      LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,
        false);
      llm.setSmoothScrollbarEnabled(true);
      mRecyclerView.setLayoutManager(llm);
      mViewAdapter = new ViewAdapter(getActivity());
      mRecyclerView.setAdapter(mViewAdapter);

    }

    return mRootView;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Rebinding here refreshes the rows from mPaymentOptions every time a view is delivered,
    // including a reused cached root.
    mViewAdapter.setData(mPaymentOptions);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Keeps the soft keyboard hidden while this screen is shown.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a scan result from our own request is handled; a cancelled scan, which returns no data
    // or no scan extra, is ignored.
    if (requestCode == MY_SCAN_REQUEST_CODE
      && data != null
      && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
      String resultStr;
      CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

      // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
      resultStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";

      if(scanResult.isExpiryValid()) {
        resultStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
      }

      if(scanResult.cvv != null) {
        // Never log or display a CVV
        resultStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
      }

      if(scanResult.postalCode != null) {
        resultStr += "Postal Code: " + scanResult.postalCode + "\n";
      }

      // If the option allows saving, the user is asked first: No posts the card with saveToProfile
      // false and Yes posts it with true. Otherwise the card is posted without saving.
      if (mPaymentOption.canSaveCreditCardToProfile) {
        UtilsApp.buildAlertDialog(getActivity(),
          R.string.alert_text_save_option, R.string.alert_text_save_to_profile)
          .setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              addCreditCard(scanResult, false);
            }
          })
          .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              addCreditCard(scanResult, true);
            }
          }).show();

      } else {
        addCreditCard(scanResult, false);
      }

    }
  }

  /*
   * Call by click events
   */
  private void selectPayment(PaymentOptionResponse paymentOption) {
    // Compares by reference, so exactly the passed option ends up selected and every other option
    // in the list is cleared. The flow then moves on to the next check item.
    for (PaymentOptionResponse optionResponse : mPaymentOptions) {
      optionResponse.selected = optionResponse == paymentOption;
    }
    moveNextCheckItem();
  }

  private void newCardRegistration(CreditCardPaymentOptionResponse paymentOption) {
    // Configures the scanner: expiry and cardholder name required, CVV and postal code not, white
    // guide, logo hidden, manual entry still allowed.
    Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
    scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
    scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
    scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
    scanIntent.putExtra(CardIOActivity.EXTRA_RESTRICT_POSTAL_CODE_TO_NUMERIC_ONLY, false);
    scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CARDHOLDER_NAME, true);

    scanIntent.putExtra(CardIOActivity.EXTRA_GUIDE_COLOR, Color.WHITE);
    scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);

    scanIntent.putExtra(CardIOActivity.EXTRA_SUPPRESS_MANUAL_ENTRY, false);
    scanIntent.putExtra(CardIOActivity.EXTRA_KEEP_APPLICATION_THEME, false);

    // The scan result comes back in onActivityResult
    startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    // Assigned right after launch; this is fine because the result arrives later, in
    // onActivityResult.
    mPaymentOption = paymentOption;

  }

  /**
   * Collects the segment type of each credit-card option that already holds the card with this id.
   * The break adds an option's type at most once. Example: card 7 in both the air and the hotel
   * option gives [Air, Hotel].
   */
  private List<SegmentTypes> getSegmentTypes(int creditCardId) {
    List<SegmentTypes> segmentTypesList = new ArrayList<>();
    for (PaymentOptionResponse optionResponse : bookingParameter.getPaymentOptions()) {
      if (PaymentMethodTypes.CreditCard == optionResponse.paymentMethodType) {
        for (CreditCardResponse creditCard : ((CreditCardPaymentOptionResponse) optionResponse).existingCreditCards) {
          if (creditCard.id == creditCardId) {
            segmentTypesList.add(optionResponse.segmentType);
            break;
          }
        }
      }
    }

    return segmentTypesList;
  }

  /**
   * Progress is shown until the listener's delayed runnable hides it on success.
   */
  private void addCreditCard(CreditCard scanResult, boolean saveToProfile) {
    showProgress(true);
    CreditCardPostRequest creditCardPostRequest = CreditCardPostRequest.valueOf(scanResult);
    // The request is always tagged with the segment type of the option being scanned for.
    creditCardPostRequest.segmentTypes.add(mPaymentOption.segmentType);
    creditCardPostRequest.saveToProfile = saveToProfile;

    // An air card is also tagged for Hotel when a first hotel segment exists and its credit-card
    // option accepts new cards, so one post registers the card for both.
    if (SegmentTypes.Air.equals(mPaymentOption.segmentType)) {
      // add to Hotel PaymentOption
      QBSegment hotelSegment = bookingParameter.getSegment(SegmentTypes.Hotel, 0);
      if (hotelSegment != null) {
        CreditCardPaymentOptionResponse hotelPaymentOption =
          ((CreditCardPaymentOptionResponse) bookingParameter.getPaymentOption(hotelSegment.segmentId, PaymentMethodTypes.CreditCard));
        if (hotelPaymentOption != null && hotelPaymentOption.canAddNewCreditCard) {
          creditCardPostRequest.segmentTypes.add(SegmentTypes.Hotel);
        }
      }
    }

    final PostCreditCardRequestListener requestListener = new PostCreditCardRequestListener();
    // The API call sits inside flatMap, so it runs only when the stream is subscribed. The
    // subscription is handed to addDisposable, and results go to the listener.
    addDisposable(Observable.just(true)
      .flatMap(b -> ApiClient.getApiService().postItineraryCreditCards(bookingParameter.itineraryId,
        creditCardPostRequest))
      .compose(ApiClient.mySchedulers())
      .subscribe(requestListener::onRequestSuccess, requestListener::onRequestFailure)
    );
  }

  /**
   * Handles the outcome of posting a new card and keeps the local payment options in step with the
   * server response.
   */
  final class PostCreditCardRequestListener {

    public void onRequestFailure(Throwable throwable) {
      // Errors are reported through UtilsApp before being logged.
      UtilsApp.processErrorResponse(getActivity(), throwable, true, null);
      Log.e(getClass().getName(), " onRequestFailure");
    }

    public void onRequestSuccess(CreditCardResponse response) {
      // Add CreditCardResponse
      mPaymentOption.addCreditCard(response);
      mPaymentOption.setSelectedCardById(response.id);

      // For an air card, each credit-card option of another segment that accepts new cards gets
      // its own clone of the card, selected by the same id. The loop is not limited to hotel
      // options.
      if (mPaymentOption.segmentType == SegmentTypes.Air) {
        // add to Hotel PaymentOption
        for (PaymentOptionResponse optionResponse : bookingParameter.getPaymentOptions()) {
          if (mSegmentId != optionResponse.segmentId
            && PaymentMethodTypes.CreditCard == optionResponse.paymentMethodType) {
            CreditCardPaymentOptionResponse paymentOption = (CreditCardPaymentOptionResponse) optionResponse;
            if (paymentOption != null && paymentOption.canAddNewCreditCard) {
              paymentOption.addCreditCard((CreditCardResponse) response.clone());
              paymentOption.setSelectedCardById(response.id);
            }
          }
        }
      }

      // Rebuilds the rows so the new card appears.
      mViewAdapter.setData(mPaymentOptions);

      // After a 1000 ms delay, progress is hidden and the option is selected, which advances the
      // flow. Nothing happens if the view is gone or disabled by then.
      AppApplication.postAction(new Runnable() {
        @Override
        public void run() {
          if (getView() == null || !getView().isEnabled()) return;
          showProgress(false);

          selectPayment(mPaymentOption);
        }
      }, 1000L);

    }
  }


  /**
   * mViewList holds one ViewType per row, and position in that list is the adapter position.
   */
  public class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ViewType> mViewList = new ArrayList<>();
    private List<PaymentOptionResponse> mData;
    /**
     * True when an on-account row sits at position 0, which shifts every card row down by one.
     */
    private boolean mExistOnAccount;
    private final Context mContext;


    /**
     * Converted to pixels with the screen density; for example, density 2.0 gives 320 px.
     */
    private static final int DEFAULT_SPACE = 160; // dp

    public ViewAdapter(Context context) {
      mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      RecyclerView.ViewHolder viewHolder;
      // viewType is a ViewType ordinal, as returned by getItemViewType.
      if (viewType == ViewType.CARD.ordinal()) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.qb_confirm_card_item, parent,
          false);
        viewHolder = new CardViewHolder(v);

      } else if(viewType == ViewType.NEW_CARD.ordinal()) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.qb_confirm_new_card_item, parent,
          false);
        viewHolder = new GenericViewHolder(v);

      } else if(viewType == ViewType.ON_ACCOUNT.ordinal()) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.qb_confirm_on_account_item, parent,
          false);
        viewHolder = new GenericViewHolder(v);

      } else {
        View v = new Space(mContext);
        // Blank space at the end of the list
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          (int) (mContext.getResources().getDisplayMetrics().density * DEFAULT_SPACE));
        v.setLayoutParams(lp);
        viewHolder = new GenericViewHolder(v);
      }

      return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int p) {
      final int position = p;
      int itemViewType = holder.getItemViewType();
      if (itemViewType == ViewType.CARD.ordinal()) {
        // Card
        int index = position;
        if (mExistOnAccount) {
          index--;
        }
        final int cardIndex = index;
        // Cards are always taken from the first credit-card option in mData.
        final CreditCardPaymentOptionResponse finalPaymentOption = (CreditCardPaymentOptionResponse) getPaymentOption(PaymentMethodTypes.CreditCard);
        ((CardViewHolder) holder).init(finalPaymentOption.existingCreditCards.get(index),
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The card is chosen before the option is selected, so the next step sees the tapped
              // card.
              finalPaymentOption.setSelectedCardByPosition(cardIndex);

              selectPayment(finalPaymentOption);
            }
          });
      }else if(itemViewType == ViewType.NEW_CARD.ordinal()) {
        final CreditCardPaymentOptionResponse finalPaymentOption = (CreditCardPaymentOptionResponse) getPaymentOption(PaymentMethodTypes.CreditCard);
        ((GenericViewHolder) holder).init(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            newCardRegistration(finalPaymentOption);

          }
        });

      }else if(itemViewType == ViewType.ON_ACCOUNT.ordinal()) {
        final PaymentOptionResponse finalPaymentOption = getPaymentOption(PaymentMethodTypes.OnAccount);
        ((GenericViewHolder) holder).init(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            selectPayment(finalPaymentOption);
          }
        });
      }

    }


    @Override
    public int getItemCount() {
      return mViewList.size();
    }

    @Override
    public int getItemViewType(int position) {
      return mViewList.get(position).ordinal();
    }

    /**
     * Returns the first option with the given method type, or null if there is none.
     */
    private PaymentOptionResponse getPaymentOption(PaymentMethodTypes paymentMethodType) {
      for (PaymentOptionResponse item : mData) {
        if (paymentMethodType == item.paymentMethodType) {
          return item;
        }
      }
      return null;
    }

    public void setData(List<PaymentOptionResponse> data) {
      // Keeps a reference to the caller's list rather than a copy.
      mData = data;

      mViewList.clear();
      mExistOnAccount = false;
      // Builds the rows. An on-account option is inserted at index 0; each credit-card option adds
      // one CARD per existing card and then NEW_CARD if new cards are allowed. Example:
      // [CreditCard with 2 cards that accepts new ones, OnAccount] gives [ON_ACCOUNT, CARD, CARD,
      // NEW_CARD, SPACE].
      for (PaymentOptionResponse paymentOption : data) {
        if (paymentOption.paymentMethodType == PaymentMethodTypes.OnAccount) {
          mExistOnAccount = true;
          mViewList.add(0, ViewType.ON_ACCOUNT);

        } else if (paymentOption.paymentMethodType == PaymentMethodTypes.CreditCard) {
          CreditCardPaymentOptionResponse creditCardPaymentOption = (CreditCardPaymentOptionResponse) paymentOption;
          for (CreditCardResponse creditCardResponse : creditCardPaymentOption.existingCreditCards) {
            mViewList.add(ViewType.CARD);
          }
          if (creditCardPaymentOption.canAddNewCreditCard) {
            mViewList.add(ViewType.NEW_CARD);
          }
        }
      }

      // The trailing space row is always last, so the list never has fewer than one row.
      mViewList.add(ViewType.SPACE);

      notifyDataSetChanged();
    }
  }

  public class GenericViewHolder extends RecyclerView.ViewHolder {
    public GenericViewHolder(View itemView) {
      super(itemView);
    }

    public void init(View.OnClickListener onClickListener) {
      itemView.setOnClickListener(onClickListener);
    }
  }

  public class CardViewHolder extends RecyclerView.ViewHolder {
    final TextView cardLabel;
    final TextView cardNumber;
    final TextView expiryDate;
    final TextView cardHolder;

    final ImageView cardImage;
    final ImageView useImage1;
    final ImageView useImage2;

    public CardViewHolder(View itemView) {
      super(itemView);
      cardLabel = itemView.findViewById(R.id.card_label);
      cardNumber = itemView.findViewById(R.id.card_number);
      expiryDate = itemView.findViewById(R.id.expiry_date);
      cardHolder = itemView.findViewById(R.id.card_holder);
      cardImage = itemView.findViewById(R.id.card_image);
      useImage1 = itemView.findViewById(R.id.use_image1);
      useImage2 = itemView.findViewById(R.id.use_image2);
    }

    public void init(CreditCardResponse creditCard, View.OnClickListener onClickListener) {
      cardNumber.setText(creditCard.lastFourDigits);
      // %02d only pads to at least two digits: month 3 and year 7 give "03/07", while year 2027
      // gives "03/2027".
      expiryDate.setText(String.format("%02d/%02d", creditCard.expiryMonth, creditCard.expiryYear));
      cardHolder.setText(creditCard.nameOnCard);
      if (!TextUtils.isEmpty(UtilsApp.buildImageUrl(creditCard.imageUrl))) {
        Picasso.get().load(UtilsApp.buildImageUrl(creditCard.imageUrl)).into(cardImage);
      }

      // Both markers are reset first because view holders are recycled. An Air use then shows
      // useImage1 and a Hotel use shows useImage2.
      useImage1.setVisibility(View.GONE);
      useImage2.setVisibility(View.GONE);
      for (SegmentTypes segmentType : getSegmentTypes(creditCard.id)) {
        if (segmentType == SegmentTypes.Air) {
          useImage1.setVisibility(View.VISIBLE);
        } else if (segmentType == SegmentTypes.Hotel) {
          useImage2.setVisibility(View.VISIBLE);
        }
      }

      itemView.setOnClickListener(onClickListener);

    }

  }

  /**
   * Ordinals serve as RecyclerView view type ints on both the producing and the consuming side.
   */
  enum ViewType {
    CARD,
    NEW_CARD,
    ON_ACCOUNT,
    SPACE,
  }

}
