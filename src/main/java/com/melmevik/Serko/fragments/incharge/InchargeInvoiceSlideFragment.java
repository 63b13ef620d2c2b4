/*
 * Pages through an expense's invoices in a ViewPager, with one InchargeInvoicePageFragment per
 * page. For EXPENSE_PENDING the list's first element is never shown: the page count is the list
 * size minus one, and page p shows list index p plus one. onCreate therefore turns initialInvoice
 * from a list index into a page index. The title follows the 1-based page, the delete menu reports
 * the choice through viewClickListener, and onDetach deletes the "temp." files the pages wrote to
 * the external cache. The owner must set the public fields before onCreate, which reads
 * expenseType and initialInvoice.
 */
package com.melmevik.Serko.fragments.incharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmevik.Serko.R;
import com.melmevik.Serko.clicklisteners.CancelDialogClickListener;
import com.melmevik.Serko.core.UtilsNetwork;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.incharge_api.Invoice;
import com.melmevik.Serko.incharge_api.enums.SummaryItem;

import java.io.File;
import java.util.ArrayList;

public class InchargeInvoiceSlideFragment extends BaseFragment {

    public ArrayList<Invoice> invoices;
    public int initialInvoice;
    public int expenseId;
    public SummaryItem expenseType;

    protected Bundle payload;

    private AlertDialog.Builder   alertDialogBuilder;
    private Activity              activity;

    private View                  rootView;
    private ViewPager             mPager;
    private ScreenSlidePagerAdapter mPagerAdapter;

    /**
     * Receives the removal choice from the delete dialog; the owner assigns it, and the positive
     * button calls it directly.
     */
    public RecyclerViewPhotoClickListener viewClickListener;

    public interface RecyclerViewPhotoClickListener {
        void onInvoiceRemove(int invoiceId);
    }

    /**
     * Defaults to an empty list and the first item; the public fields are assigned afterwards
     * instead of through arguments.
     */
    public InchargeInvoiceSlideFragment() {
        this.invoices = new ArrayList<>();
        this.initialInvoice = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();

        // Example: with a pending expense, a list index of 2 becomes page 1, which getItem maps
        // back to index 2.
        if (expenseType == SummaryItem.EXPENSE_PENDING) {
            --initialInvoice;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.incharge_invoices, container, false);

        mPager = (ViewPager) rootView.findViewById(R.id.fragment_pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());

        if (expenseType == SummaryItem.EXPENSE_PENDING) {
            // numPages starts at 0 and must be set before setAdapter, which reads getCount. A
            // pending expense with 4 invoices gives 3 pages.
            mPagerAdapter.setNumPages(invoices.size() - 1);
        } else {
            mPagerAdapter.setNumPages(invoices.size());
        }

        // Keeps two pages on each side alive, so neighbouring invoices start loading before they
        // are swiped to.
        mPager.setOffscreenPageLimit(2);

        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(initialInvoice, false);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Titles number the pages from 1, so position 0 is shown as 1.
                setTitleText(getString(R.string.title_invoice_item, position + 1));
            }

        });

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first title is set here because setCurrentItem ran before the page listener was
        // attached, so the listener never saw the initial page.
        setTitleText(getString(R.string.title_invoice_item, initialInvoice + 1));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_invoice, menu);

        MenuItem actionDelete = menu.findItem(R.id.action_delete);

        // Approval invoices cannot be removed from this screen, so the delete action is hidden.
        if (expenseType == SummaryItem.EXPENSE_APPROVAL) {
            actionDelete.setVisible(false);
        } else {
            actionDelete.setVisible(true);
        }
    }

    /**
     * Deletes the temp files that were downloaded to the external cache
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Removes every file whose name starts with "temp.", including ones left from earlier
        // sessions; this matches the prefix the page fragment gives its downloads.
        File path = activity.getExternalCacheDir();
        File[] files = path.listFiles();

        for (File file : files) {
            if (file.getName().startsWith("temp.")) {
                Log.i("", "   Temp file to be removed: " + file.getName());
                file.delete();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            alertDialogBuilder = new AlertDialog.Builder(activity);

            Invoice invoice;

            // Uses the same position-to-index mapping as getItem, so the dialog acts on the
            // invoice shown on screen.
            if (expenseType == SummaryItem.EXPENSE_PENDING) {
                invoice = invoices.get(mPager.getCurrentItem() + 1);
            } else {
                invoice = invoices.get(mPager.getCurrentItem());
            }


            // Deleting a server invoice (id above 0) needs a network connection, while a local one
            // (id 0 or below) can be removed offline. In every other case only an info dialog is
            // shown.
            if (UtilsNetwork.isNetworkAvailable(activity) || invoice.id <= 0) {
                // show confirm delete dialog

                alertDialogBuilder
                        .setIcon(android.R.drawable.ic_delete)
                        .setTitle(activity.getString(R.string.remove_invoice))
                        .setMessage(activity.getString(R.string.remove_invoice_message))
                        .setNegativeButton(
                                activity.getString(R.string.alert_cancel),
                                new CancelDialogClickListener()
                        )
                        .setPositiveButton(activity.getString(R.string.alert_remove),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        InchargeInvoiceSlideFragment.this.popBackStack();
                                        // Reports the current page position plus one; for a
                                        // pending expense this equals the list index used above.
                                        viewClickListener.onInvoiceRemove(mPager.getCurrentItem() + 1);
                                    }
                                });

                alertDialogBuilder.create().show();

            } else {
                // show info dialog

                alertDialogBuilder
                        .setTitle(activity.getString(R.string.alert_info))
                        .setMessage(activity.getString(R.string.remove_invoice_offline))
                        .setPositiveButton(
                                activity.getString(R.string.alert_ok),
                                new CancelDialogClickListener()
                        );

                alertDialogBuilder.create().show();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        private int numPages = 0;

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setNumPages(int numPages) {
            this.numPages = numPages;
        }

        @Override
        public Fragment getItem(int position) {

            Log.d("InchargeInvoicePageFragment", "position " + position);

            // Builds a new page for each call and fills its public fields directly; the mapping
            // matches the one in onOptionsItemSelected.
            InchargeInvoicePageFragment fragment = new InchargeInvoicePageFragment();

            if (expenseType == SummaryItem.EXPENSE_PENDING) {
                fragment.invoice = invoices.get(position + 1);
            } else {
                fragment.invoice = invoices.get(position);
            }

            fragment.expenseId = expenseId;
            fragment.expenseType = expenseType;

            return fragment;
        }

        @Override
        public int getCount() {
            return numPages;
        }
    }

}
