/*
 * Shows one attached invoice as a pager page and picks the view from where the file lives and its
 * content type. A local file (id 0) is shown from its URI with pinch-zoom. A server image is
 * loaded with Picasso, and text or HTML is fetched as a string and rendered in the WebView. Any
 * other type gets a thumbnail and a button that downloads the bytes to a "temp." file in the
 * external cache and hands it to another app. The owner must set invoice, expenseId and
 * expenseType before the view is built, because expenseType picks both the URL paths and the API
 * calls.
 */
package com.melmevik.Serko.fragments.incharge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melmevik.Serko.AppApplication;
import com.melmevik.Serko.R;
import com.melmevik.Serko.core.UtilsApp;
import com.melmevik.Serko.fragments.BaseFragment;
import com.melmevik.Serko.incharge_api.Invoice;
import com.melmevik.Serko.incharge_api.enums.SummaryItem;
import com.melmevik.Serko.network.ApiClient;
import com.melmevik.Serko.network.GeneralRequestListener;
import com.melmevik.Serko.views.ScaleToFitWidthHeigthTransform;
import com.squareup.picasso.Callback;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class InchargeInvoicePageFragment extends BaseFragment {

    /**
     * Set directly by the slide fragment's adapter before the page is added; a null value makes
     * onCreateView pop the back stack and return no view.
     */
    public Invoice invoice;
    public int expenseId;
    /**
     * Only EXPENSE_PENDING, EXPENSE_DETAIL and EXPENSE_APPROVAL lead to a request path; any other
     * value leaves both URLs built from an empty path and makes the text and binary requests fail
     * with a bare Throwable.
     */
    public SummaryItem expenseType;

    protected Bundle payload;

    /**
     * Set in onCreate; the callbacks below use it for resources, the cache directory and dialogs.
     */
    private Activity activity;

    private View rootView;
    private ImageView invoiceImage;
    private ImageView invoiceBroken;
    private WebView invoiceWebView;
    private ProgressBar invoiceProgress;
    private Button invoiceDownload;
    private ImageView invoiceThumb;
    /**
     * Kept in a field so the zoom handler stays referenced for as long as the page holds the image
     * it is attached to.
     */
    private PhotoViewAttacher mAttacher;

    /**
     * Full invoice address from UtilsApp.url, built only for server files and used as the Picasso
     * source in the image branch.
     */
    private String url;
    /**
     * Thumbnail address sized to the thumb dimension, used only in the download-button branch.
     */
    private String thumbUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // All views are looked up before the null check, so every path that returns a view has its
        // fields filled.
        rootView = inflater.inflate(R.layout.incharge_invoices_item, container, false);

        invoiceImage = (ImageView) rootView.findViewById(R.id.invoice_image);
        invoiceBroken = (ImageView) rootView.findViewById(R.id.invoice_broken);
        invoiceWebView = (WebView) rootView.findViewById(R.id.invoice_webview);
        invoiceProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        invoiceDownload = (Button) rootView.findViewById(R.id.invoice_download);
        invoiceThumb = (ImageView) rootView.findViewById(R.id.invoice_thumb);

        if (invoice == null) {
            popBackStack();
            return null;
        }

        // An id of 0 marks a file that exists only on the device: filename holds a URI string
        // rather than a server name, and nothing is fetched.
        if (invoice.id == 0) {
            // local file
            invoiceImage.setVisibility(View.VISIBLE);
            invoiceImage.setImageURI(Uri.parse(invoice.filename));

            mAttacher = new PhotoViewAttacher(invoiceImage);

        } else {
            // server file
            invoiceProgress.setVisibility(View.VISIBLE);

            // Needs activity from onCreate, which runs before onCreateView. The same pixel size
            // feeds the thumbnail query and Picasso's resize, so a value of 120 gives
            // "?width=120&height=120" and a 120 by 120 center crop.
            int maxSide = activity.getResources().getDimensionPixelSize(R.dimen.incharge_thumb_size);

            url = "";
            // Pending and detail share the expenses path, and approvals use expenseApprovals. For
            // example, a pending expense 7 with invoice id 3 gives "expense/expenses/7/invoices/3"
            // before UtilsApp.url is applied.
            if (expenseType == SummaryItem.EXPENSE_PENDING) {
                url = String.format("expense/expenses/%s/invoices/%s", expenseId, invoice.id);
            } else if (expenseType == SummaryItem.EXPENSE_DETAIL) {
                url = String.format("expense/expenses/%s/invoices/%s", expenseId, invoice.id);
            } else if (expenseType == SummaryItem.EXPENSE_APPROVAL) {
                url = String.format("expense/expenseApprovals/%s/invoices/%s", expenseId, invoice.id);
            }

            url = UtilsApp.url(url);

            thumbUrl = "";
            if (expenseType == SummaryItem.EXPENSE_PENDING) {
                thumbUrl = String.format(
                        "expense/expenses/%s/invoices/%s/thumbnail?width=%s&height=%s",
                        expenseId,
                        invoice.id,
                        maxSide,
                        maxSide
                );
            } else if (expenseType == SummaryItem.EXPENSE_DETAIL) {
                thumbUrl = String.format(
                        "expense/expenses/%s/invoices/%s/thumbnail?width=%s&height=%s",
                        expenseId,
                        invoice.id,
                        maxSide,
                        maxSide
                );
            } else if (expenseType == SummaryItem.EXPENSE_APPROVAL) {
                thumbUrl = String.format(
                        "expense/expenseApprovals/%s/invoices/%s/thumbnail?width=%s&height=%s",
                        expenseId,
                        invoice.id,
                        maxSide,
                        maxSide
                );
            }

            thumbUrl = UtilsApp.url(thumbUrl);

            // The content type picks the view in this order: image types first, then a text type
            // or a filename ending in html or htm, then everything else.
            if (invoice.contentType.startsWith("image")) {
                invoiceImage.setVisibility(View.VISIBLE);
                invoiceWebView.setVisibility(View.GONE);

                AppApplication.getSerkoPicasso()
                        .load(url)
                        .transform(new ScaleToFitWidthHeigthTransform(2048))
                        .into(invoiceImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                invoiceProgress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception ex) {
                                invoiceProgress.setVisibility(View.GONE);
                                invoiceBroken.setVisibility(View.VISIBLE);
                            }
                        });

            }

            // text / html content
            else if (
                    invoice.contentType.startsWith("text")
                            || invoice.filename.endsWith("html")
                            || invoice.filename.endsWith("htm")
                    ) {
                invoiceImage.setVisibility(View.GONE);
                invoiceWebView.setVisibility(View.VISIBLE);

                invoiceWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        invoiceProgress.setVisibility(View.GONE);
                    }

                    // Returning true stops the WebView from following any link inside the invoice,
                    // so it never navigates away from the loaded document.
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return true;
                    }
                });


                GeneralRequestListener<String> listener = new GeneralRequestListener<String>() {
                    @Override
                    public void onRequestSuccess(String data) {
                        Log.d("", "invoiceDownload onRequestSuccess");
                        // With a null base URL, relative links in the HTML have nothing to resolve
                        // against. The progress bar is hidden later by onPageFinished, not here.
                        invoiceWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
                    }

                    @Override
                    public void onRequestFailure(Throwable error) {
                        // A failure hides the progress bar and reports the error.
                        Log.d("", "invoiceDownload onRequestFailure");
                        invoiceProgress.setVisibility(View.GONE);
                        UtilsApp.processErrorResponse(activity, error);
                    }
                };

                // The just(true).flatMap wrapper defers the choice of request until subscription,
                // so an unknown expense type becomes an error that reaches onRequestFailure.
                Disposable disposable = Observable
                        .just(true)
                        .flatMap(process -> {

                            if (
                                    expenseType == SummaryItem.EXPENSE_PENDING
                                            || expenseType == SummaryItem.EXPENSE_DETAIL
                                    ) {

                                return ApiClient.getApiService().getExpenseInvoice(expenseId, invoice.id);
                            }

                            else if (expenseType == SummaryItem.EXPENSE_APPROVAL) {
                                return ApiClient.getApiService().getExpenseApprovalInvoice(expenseId, invoice.id);
                            }


                            return Observable.error(new Throwable());
                        })
                        .compose(ApiClient.mySchedulers())
                        .subscribe(
                                data -> {
                                    listener.onRequestSuccess(data);
                                },
                                error -> {
                                    listener.onRequestFailure(error);
                                }
                        );

                // Handed to the base class's addDisposable, so the subscription is tracked with
                // this fragment.
                addDisposable(disposable);
            }

            // other content-types do not open in app
            else {
                // The progress bar is hidden at once because only the small thumbnail loads here;
                // the full file is fetched only when the button is tapped.
                invoiceProgress.setVisibility(View.GONE);
                invoiceDownload.setVisibility(View.VISIBLE);

                AppApplication.getSerkoPicasso()
                        .load(thumbUrl)
                        .centerCrop()
                        .resize(maxSide, maxSide)
                        .into(invoiceThumb, new Callback() {
                            @Override
                            public void onSuccess() {
                                invoiceThumb.setVisibility(View.VISIBLE);
                                invoiceBroken.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception ex) {
                                invoiceThumb.setVisibility(View.GONE);
                                invoiceBroken.setVisibility(View.VISIBLE);
                            }
                        });

                invoiceDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabling the button blocks a second download while one is running. It
                        // is enabled again on failure, or by onResume after returning from the
                        // viewer.
                        invoiceDownload.setEnabled(false);
                        invoiceDownload.setText("Opening...");

                        GeneralRequestListener<byte[]> listener = new GeneralRequestListener<byte[]>() {
                            @Override
                            public void onRequestSuccess(byte[] data) {
                                Log.d("", "invoiceDownload onRequestSuccess");

                                File path = activity.getExternalCacheDir();

                                // The filename is split around dots for createTempFile: the prefix
                                // takes the text before the first dot, and the suffix takes the
                                // text from the last dot. "scan.v2.pdf" gives prefix "temp.scan"
                                // and suffix ".pdf", while "README" (no dot) or ".hidden" (dot at
                                // 0) keeps the whole name in the prefix with an empty suffix.
                                int index = invoice.filename.indexOf(".");
                                int length = invoice.filename.length();

                                // The "temp." start gives createTempFile the three-character
                                // prefix it requires, and it matches the name test the slide
                                // fragment uses to delete these files in onDetach.
                                String prefix = "temp." + invoice.filename.substring(0, (index <= 0 ? length : index));
                                String suffix = (index <= 0 ? "" : invoice.filename.substring(invoice.filename.lastIndexOf("."), length));

                                try {
                                    // createTempFile adds a unique part between prefix and suffix,
                                    // so opening the same invoice again writes a new file instead
                                    // of overwriting the old one.
                                    File temp = File.createTempFile(prefix, suffix, path);

                                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(temp));
                                    try {
                                        bufferedOutputStream.write(data);
                                        bufferedOutputStream.flush();
                                    } finally {
                                        // Closing in finally releases the file even when the write
                                        // throws; that IOException then reaches the catch below.
                                        bufferedOutputStream.close();
                                    }

                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // A file URI with the invoice's content type lets the system
                                    // choose a viewer. If no app can handle it,
                                    // ActivityNotFoundException lands in the same catch as write
                                    // errors.
                                    intent.setDataAndType(Uri.fromFile(temp), invoice.contentType);

                                    startActivity(intent);

                                } catch (IOException | ActivityNotFoundException e) {
                                    e.printStackTrace();

                                    // On any write or launch failure, a dialog shows the filename
                                    // and the button is restored so the user can try again.
                                    UtilsApp.notificationDialog(
                                            activity,
                                            "",
                                            String.format("Could not open the file\n%s", invoice.filename),
                                            ""
                                    ).show();
                                    invoiceDownload.setEnabled(true);
                                    invoiceDownload.setText(activity.getString(R.string.btn_open_attachment));
                                }
                            }

                            @Override
                            public void onRequestFailure(Throwable error) {
                                Log.d("", "invoiceDownload onRequestFailure");
                                UtilsApp.processErrorResponse(activity, error);
                                invoiceDownload.setEnabled(true);
                                invoiceDownload.setText(activity.getString(R.string.btn_open_attachment));
                            }
                        };

                        Disposable disposable = Observable
                                .just(true)
                                .flatMap(process -> {

                                    // Uses the same type routing as the text request, but calls
                                    // the binary endpoints, which return bytes.
                                    if (
                                            expenseType == SummaryItem.EXPENSE_PENDING
                                                    || expenseType == SummaryItem.EXPENSE_DETAIL
                                            ) {

                                        return ApiClient
                                                .getApiService()
                                                .getExpenseInvoiceBinary(expenseId, invoice.id);
                                    }

                                    else if (expenseType == SummaryItem.EXPENSE_APPROVAL) {
                                        return ApiClient.getApiService().getExpenseApprovalInvoiceBinary(expenseId, invoice.id);
                                    }

                                    return Observable.error(new Throwable());
                                })
                                .compose(ApiClient.mySchedulers())
                                .subscribe(
                                        data -> {
                                            listener.onRequestSuccess(data);
                                        },
                                        error -> {
                                            listener.onRequestFailure(error);
                                        }
                                );

                        addDisposable(disposable);
                    }
                });

            }

        }

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    /**
     * The page sits in the slide fragment's child manager, whose back stack is always empty; the
     * up arrow set for the slide fragment is kept instead of the drawer icon.
     */
    @Override
    public void setDisplayHomeAsNav() {
    }

    /**
     * Resets the button each time the page resumes, which is how it recovers after a successful
     * open sent the user to another app.
     */
    @Override
    public void onResume() {
        super.onResume();

        invoiceDownload.setEnabled(true);
        invoiceDownload.setText(activity.getString(R.string.btn_open_attachment));
    }

}
