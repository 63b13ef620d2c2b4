/*
 * Shows the invoice thumbnails of one expense in a RecyclerView and records the invoices the user
 * removes. An invoice with id 0 is local and is loaded from its filename as a file: URL, or shown
 * as a camera button when it has no filename. Any other invoice's thumbnail is fetched through
 * Picasso from a server path chosen by the SummaryItem type, with a progress bar showing until it
 * loads. Item clicks go to the listener given to the constructor. openInvoiceFragment opens a
 * slide fragment that calls back into onInvoiceRemove, which updates the list and the
 * pending-expense screen.
 */
package com.melmevik.Serko.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.core.UtilsText;
import com.melmevik.Serko.fragments.OnFragmentInterface;
import com.melmevik.Serko.fragments.incharge.InchargeInvoiceSlideFragment;
import com.melmevik.Serko.fragments.incharge.InchargePendingExpenseFragment;
import com.melmevik.Serko.incharge_api.Invoice;
import com.melmevik.Serko.incharge_api.enums.SummaryItem;
import com.squareup.picasso.Callback;

import java.io.File;
import java.util.ArrayList;

public class InchargePhotoRecyclerAdapter extends RecyclerView.Adapter<InchargePhotoRecyclerAdapter.ViewHolder> implements InchargeInvoiceSlideFragment.RecyclerViewPhotoClickListener {

    public final static int MAX_INVOICES = 5;
    public static int RETAIN_ITEMS = 10;

    public Context context = null;
    private ArrayList<Invoice> invoices;
    private RecyclerViewPhotoClickListener viewClickListener;
    private int expenseId;
    private SummaryItem SummaryItemType;
    private ArrayList<Integer> removedInvoices;
    private int thumbSize;
    private Fragment fragment;

    public interface RecyclerViewPhotoClickListener {
        void onMenuItemClick(int position);
    }


    public InchargePhotoRecyclerAdapter(final Context context, RecyclerViewPhotoClickListener viewClickListener, ArrayList<Invoice> invoices, int expenseId, SummaryItem SummaryItemType) {
        this.context = context;
        this.viewClickListener = viewClickListener;
        this.invoices = invoices;
        this.expenseId = expenseId;
        this.SummaryItemType = SummaryItemType;
        this.thumbSize = context.getResources().getDimensionPixelSize(R.dimen.incharge_thumb_size);
        removedInvoices = new ArrayList<>();
        // Looked up once, so later changes in fragment_container are not seen. The cast needs
        // context to be an AppCompatActivity.
        fragment = ((AppCompatActivity) context).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }


    @Override
    public int getItemCount() {
        return invoices.size();
    }

    public Invoice getItemAtPosition(int position) {
        return invoices.get(position);
    }


    public void openInvoiceFragment(OnFragmentInterface listener, int currentInvoiceId, SummaryItem SummaryItemType) {

        InchargeInvoiceSlideFragment fragment = new InchargeInvoiceSlideFragment();

        fragment.viewClickListener = this;
        fragment.expenseId = this.expenseId;
        fragment.expenseType = SummaryItemType;

        // In EXPENSE_DETAIL mode the slide fragment gets a copy without element 0, with the start
        // index shifted down by one. Clicking position 3 of [w, a, b, c] opens index 2 of [a, b,
        // c]. An empty list makes remove(0) throw.
        if (SummaryItemType == SummaryItem.EXPENSE_DETAIL) {

            currentInvoiceId = currentInvoiceId - 1;
            fragment.initialInvoice = currentInvoiceId;
            ArrayList<Invoice> nonEmptyInvoices = new ArrayList<>();
            nonEmptyInvoices.addAll(invoices);

            nonEmptyInvoices.remove(0);
            fragment.invoices = nonEmptyInvoices;

        } else {

            fragment.initialInvoice = currentInvoiceId;
            // The slide fragment shares this same list object, so removals made through
            // onInvoiceRemove are seen by both.
            fragment.invoices = this.invoices;
        }

        listener.replaceFragment(fragment, null, true, true);
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.incharge_expense_approval_image, parent, false);
        return new ViewHolder(v);

    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The overlays are reset first because holders are reused and may still show a previous
        // item's spinner or broken icon.
        holder.progressBar.setVisibility(View.GONE);
        holder.invoiceBroken.setVisibility(View.GONE);

        // In EXPENSE_PENDING mode slot 0 always shows the camera button, whatever invoice is
        // stored there.
        if (SummaryItemType == SummaryItem.EXPENSE_PENDING && position == 0) {
            holder.expensePhotoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.incharge_camera_button));

        } else {

            String imageUrl = null;

            // An id of 0 marks an invoice not on the server; a filename "/data/x.jpg" is loaded as
            // "file:/data/x.jpg".
            if (invoices.get(position).id == 0) {

                if (!UtilsText.isEmpty(invoices.get(position).filename)) {
                    imageUrl = "file:" + invoices.get(position).filename;
                }


                if (imageUrl == null) {
                    holder.expensePhotoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.incharge_camera_button));
                } else {
                    AppApplication.getSerkoPicasso()
                            .load(imageUrl)
                            .resize(thumbSize, thumbSize)
                            .centerCrop()
                            .into(holder.expensePhotoView);
                }

            } else {

                // The spinner stays visible until one of the Picasso callbacks below hides it.
                holder.progressBar.setVisibility(View.VISIBLE);

                // With expense 12, invoice 34 and a 150-pixel thumbSize, this asks UtilsApp.url
                // for "expense/expenses/12/invoices/34/thumbnail?width=150&height=150". Other
                // types leave imageUrl null.
                if (SummaryItemType == SummaryItem.EXPENSE_PENDING || SummaryItemType == SummaryItem.EXPENSE_DETAIL) {

                    imageUrl = UtilsApp.url(String.format("expense/expenses/%s/invoices/%s/thumbnail?width=%s&height=%s",
                            this.expenseId, this.invoices.get(position).id, this.thumbSize, this.thumbSize));

                } else if (SummaryItemType == SummaryItem.EXPENSE_APPROVAL) {

                    imageUrl = UtilsApp.url(String.format("expense/expenseApprovals/%s/invoices/%s/thumbnail?width=%s&height=%s",
                            this.expenseId, this.invoices.get(position).id, this.thumbSize, this.thumbSize));
                }


                AppApplication.getSerkoPicasso()
                        .load(imageUrl)
                        .centerCrop()
                        .resize(thumbSize, thumbSize)
                        .into(holder.expensePhotoView, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                holder.progressBar.setVisibility(View.GONE);
                                holder.invoiceBroken.setVisibility(View.VISIBLE);
                            }
                        });


            }

        }


    }


    public void addItem(Invoice item) {
        invoices.add(item);
        // Refreshes the whole list, not only the appended item.
        notifyDataSetChanged();
    }

    /**
     * Linear search that stops at the first exact filename match and skips invoices with a null
     * filename. Each filename checked is logged at error level.
     */
    public boolean findByFilename(String filename) {

        Log.e("", "search term: " + filename);

        boolean found = false;
        for (Invoice invoice : invoices) {

            Log.e("", "file : " + invoice.filename);


            if (invoice.filename != null && invoice.filename.equals(filename)) {
                found = true;
                break;
            }
        }

        return found;
    }


    @Override
    public void onInvoiceRemove(int position) {

        // A local invoice (id 0) anywhere but position 0 has its file deleted when it is a
        // writable file. Every other case, position 0 included, records the id in removedInvoices.
        if (invoices.get(position).id == 0 && position != 0) {
            // try to delete the local image file
            File existingFile = new File(invoices.get(position).filename);
            if (existingFile.isFile() && existingFile.canWrite()) {
                existingFile.delete();
            }
        } else {
            removedInvoices.add(invoices.get(position).id);
        }

        // The item is removed only after its id or file is dealt with, since both steps read
        // invoices.get(position).
        invoices.remove(position);
        notifyDataSetChanged();

        // The instanceof check is also false when no fragment was found, so the layout and
        // modified-flag update is skipped then.
        if (this.fragment instanceof InchargePendingExpenseFragment) {
            ((InchargePendingExpenseFragment) this.fragment).calcRecyclerLayoutWidth();
            ((InchargePendingExpenseFragment) this.fragment).hasBeenModified = true;
        }

    }

    /**
     * Returns the live list, so the caller sees ids recorded later too.
     */
    public ArrayList<Integer> getRemovedInvoices() {
        return removedInvoices;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView expensePhotoView;
        public ProgressBar progressBar;
        public ImageView invoiceBroken;

        public ViewHolder(View itemView) {
            super(itemView);
            expensePhotoView = (ImageView) itemView.findViewById(R.id.photoView);
            invoiceBroken = (ImageView) itemView.findViewById(R.id.invoice_broken);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            // A click passes the holder's current position to the listener.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewClickListener.onMenuItemClick(getPosition());
                }
            });
        }
    }


}
