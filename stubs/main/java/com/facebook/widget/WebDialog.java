// Stand-in for the Facebook SDK 3.x feed dialog (a sign-in service: not rebuilt). It shows the
// post-to-be with a Share button: sharing posts the params it was given (kept in WebDialog.posts) and
// completes with the post's id; cancelling the dialog completes with a cancel; with no network it
// completes with an error at once.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    /** Every post shared, in order. */
    public static final List<Bundle> posts = new ArrayList<Bundle>();

    private OnCompleteListener listener;

    /**
     * Builds a native layout with a Share button, unlike the real dialog, which loads the feed
     * page in a WebView.
     */
    private WebDialog(Context context, final Bundle params, OnCompleteListener onComplete) {
        super(context);
        this.listener = onComplete;
        setTitle("Post to your wall");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(params.getString("name", "") + "\n" + params.getString("description", ""));
        layout.addView(text);
        Button share = new Button(context);
        share.setText("Share");
        share.setId(android.R.id.button1);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                posts.add(params);
                Bundle values = new Bundle();
                values.putString("post_id", "post_" + posts.size());
                complete(values, null);
            }
        });
        layout.addView(share);
        setContentView(layout);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookOperationCanceledException("User canceled the post."));
            }
        });
    }

    @Override
    public void show() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() == null) {
            complete(null, new FacebookException(new UnknownHostException("m.facebook.com")));
            return;
        }
        super.show();
    }

    private void complete(Bundle values, FacebookException error) {
        OnCompleteListener l = listener;
        listener = null;
        dismiss();
        if (l != null)
            l.onComplete(values, error);
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        /**
         * The session is ignored here, unlike the real builder, which takes the access token from
         * it.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, params, listener);
        }
    }
}
