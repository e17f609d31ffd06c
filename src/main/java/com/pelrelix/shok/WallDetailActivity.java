/*
 * Shows one wall post with its comment thread and handles liking, sharing, reporting, deleting and
 * commenting with user tags. init reads the intent extras and the stored login, then reloadData
 * fetches the post by commentId. Its callback fills data and calls loadData, which binds the post
 * and calls getComment; that fetches the thread again by the post's uid and hands the comments to
 * a new adapter. The data and user fields are shared by every async callback, and data stays null
 * until the first fetch succeeds, so click handlers check it. The user list fetched by
 * updateUserList feeds the '@' suggestion box; picked users collect in taggedUsers until
 * postComment consumes them.
 */
package com.pelrelix.shok;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;

import com.pelrelix.shok.adapter.ICommentListener;
import com.pelrelix.shok.adapter.UserAdapter;
import com.pelrelix.shok.adapter.WallCommentAdapter;
import com.pelrelix.shok.domain.BaseDomain;
import com.pelrelix.shok.domain.UserInfo;
import com.pelrelix.shok.domain.Wall;
import com.pelrelix.shok.event.ReloadWall;
import com.pelrelix.shok.parsedata.LikeResult;
import com.pelrelix.shok.parsedata.UserListResult;
import com.pelrelix.shok.parsedata.WallList;
import com.pelrelix.shok.request.DeleteWall;
import com.pelrelix.shok.request.GetUsers;
import com.pelrelix.shok.request.GetWall;
import com.pelrelix.shok.request.LikeComment;
import com.pelrelix.shok.request.PostComment;
import com.pelrelix.shok.request.Report;
import com.pelrelix.shok.request.SimpleSpiceListener;
import com.pelrelix.shok.request.UnlikeComment;
import com.pelrelix.shok.util.GeneralUtil;
import com.pelrelix.shok.util.PreferenceHelper;
import com.pelrelix.shok.util.TimeAgo;
import com.pelrelix.utility.Utilities;
import com.pelrelix.widget.ExAQuery;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WallDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Intent extra keys read in init: the comment flag, the reload and refresh flags for leaving
     * the screen, and the id of the post to fetch.
     */
    public static final String FROM_COMMENT_ACTION = "comment_action";
    public static final String SHOULD_RELOAD = "should_reload";
    public static final String SHOULD_REFRESH = "should_refresh";
    public static final String COMMENT_ID = "comment_id";
    /**
     * When true, leaving this screen restarts MainActivity with a cleared stack.
     */
    private boolean shouldReload;
    /**
     * When true, leaving posts a sticky ReloadWall event; backAndRefreshData also sets it at
     * runtime after the post turns out to be gone or deleted.
     */
    private boolean shouldRefreshWall;
    /**
     * Id of the post to show; when null, reloadData sends no request and the post area stays
     * unfilled.
     */
    private String commentId;
    /**
     * The shown post, null until the first GetWall succeeds; like and unlike change its liked flag
     * and count in place.
     */
    private Wall data;
    /**
     * Login read once in init; postComment reads its own fresh copy from preferences instead.
     */
    private UserInfo user;
    /**
     * Replaced with a new instance on every comment fetch; the item listeners read this field, so
     * they look up positions in the newest list.
     */
    private WallCommentAdapter adapter;
    /**
     * Set from the post just before postMessage runs, together with shareImagePath below.
     */
    private String shareMessage;
    private String shareImagePath;
    private boolean pendingAnnounce = false;
    private MultiAutoCompleteTextView inputEditText;
    /**
     * Users picked from the suggestion list since the last post; the same user can appear more
     * than once, and postComment clears it.
     */
    private List<UserInfo> taggedUsers = new ArrayList<>();

    @Override
    int layoutId() {
        return R.layout.activity_wall_detail;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        ImageView imgFeed = aq.id(R.id.imgFeed).getImageView();
        // Wrap-content height with FIT_XY makes the post photo fill the view's width and take the
        // height the loaded image needs.
        imgFeed.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        imgFeed.setScaleType(ImageView.ScaleType.FIT_XY);

        // Init account
        shouldReload = getIntent().getBooleanExtra(SHOULD_RELOAD, false);
        shouldRefreshWall = getIntent().getBooleanExtra(SHOULD_REFRESH, false);
        commentId = getIntent().getStringExtra(COMMENT_ID);
        user = PreferenceHelper.getObject(this, "user_login", UserInfo.class);
        // Without a stored login the comment input row is removed from the layout.
        aq.id(R.id.llPostcomment).visibility(user == null ? View.GONE : View.VISIBLE);
        // The handler is given by method name, so commentTextChanged must keep that name and its
        // public signature.
        aq.id(R.id.txtComment).textChanged(this, "commentTextChanged");
        // Starts the async post fetch; the rest of init runs before any post data exists.
        reloadData();

        // Setup keyboard event
        boolean shouldUseKeyboard = getIntent().getBooleanExtra(FROM_COMMENT_ACTION, false);
        // Opened from a comment action, the window resizes for the keyboard. Otherwise the
        // keyboard is hidden and the comment row is made focusable so focus has somewhere to go
        // other than the text field.
        if (shouldUseKeyboard) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else {
            Utilities.hideSoftKeyboard(this);
            aq.id(R.id.llPostcomment).getView().setFocusable(true);
            aq.id(R.id.llPostcomment).getView().setFocusableInTouchMode(true);
            // Pointing left and up focus moves at the field itself keeps directional focus from
            // leaving it.
            aq.id(R.id.txtComment).getEditText().setNextFocusLeftId(R.id.txtComment);
            aq.id(R.id.txtComment).getEditText().setNextFocusUpId(R.id.txtComment);
        }

        // Only these listeners are set here; the photo, like and comment rows are wired in
        // loadData once a post has arrived.
        aq.id(R.id.tvPostComment).clicked(this);
        aq.id(R.id.imgPostGallery).clicked(this);
        aq.id(R.id.llShareFeed).clicked(this);
        aq.id(R.id.imgDeletePost).clicked(this);
        aq.id(R.id.imgReportPost).clicked(this);

        inputEditText = (MultiAutoCompleteTextView) aq.id(R.id.txtComment).getView();
        // Remembering the picked user lets postComment later turn the matching "@nickname" text
        // into a link.
        inputEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof UserInfo) {
                    taggedUsers.add((UserInfo) item);
                }
            }
        });
        // Each time the comment field gains focus the user list is fetched again and the
        // suggestion adapter rebuilt.
        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    updateUserList();
                }
            }
        });
        updateUserList();
    }

    /**
     * Fetches the post by commentId, passing the login token or null when logged out. The first
     * entry of the result becomes data; an empty result or a failed request shows a toast and
     * leaves through backAndRefreshData.
     */
    private void reloadData() {
        if (commentId != null) {
            aq.id(R.id.progressLoading).visible();
            String token = user != null ? user.getToken() : null;
            getSpiceManager().execute(new GetWall(commentId, null, null, null, token), new SimpleSpiceListener<WallList>() {
                @Override
                public void onRequestSuccess(WallList result) {
                    aq.id(R.id.progressLoading).invisible();
                    // A null or empty result is handled the same way as a failure: the post is
                    // treated as unavailable.
                    if (result != null && result.size() > 0) {
                        data = result.get(0);
                        loadData();
                    } else {
                        Utilities.showLongToast(getActivityContext(), R.string.msg_post_not_available);
                        backAndRefreshData();
                    }
                }

                @Override
                public void onRequestFailure(SpiceException ex) {
                    super.onRequestFailure(ex);
                    aq.id(R.id.progressLoading).invisible();
                    Utilities.showLongToast(getActivityContext(), R.string.msg_post_not_available);
                    backAndRefreshData();
                }
            });
        }
    }

    @Override
    protected View getActionBarView() {
        // The back row in this action bar is handled by the llBack case in onClick.
        View actionbarView = getLayoutInflater().inflate(R.layout.actionbar_back, null);
        ExAQuery aqSub = new ExAQuery(actionbarView);
        aqSub.id(R.id.imgBack).visible();
        aqSub.id(R.id.llBack).clicked(this);
        aqSub.id(R.id.tvTitle).text(R.string.shok_tournament);
        return actionbarView;
    }

    /**
     * Binds data to the views; does nothing while data is null. Also calls getComment, so every
     * call triggers a comment fetch.
     */
    private void loadData() {
        if (data != null) {
            // Owner check by uid: if the login uid equals the post's userId, delete shows and
            // report hides. Any other logged-in user gets report and no delete; a logged-out user
            // gets no delete and report is left as the layout has it.
            if (user == null || user.getUid() == null || !user.getUid().equals(data.getUserId())) {
                aq.id(R.id.imgDeletePost).visibility(View.GONE);
                if (user != null) {
                    aq.id(R.id.imgReportPost).visibility(View.VISIBLE);
                }
            } else {
                aq.id(R.id.imgDeletePost).visibility(View.VISIBLE);
                aq.id(R.id.imgReportPost).visibility(View.GONE);
            }
            // Status info
            aq.id(R.id.tvUserName).text(data.getNickname());
            GlideApp.with(getActivityContext())
                    .load(data.getAvatar())
                    .placeholder(R.drawable.default_avatar)
                    .into(aq.id(R.id.imgFeedAvatar).getImageView());
            // The creation time is parsed with a pattern that includes the time zone, then shown
            // relative to now by TimeAgo.
            long time = GeneralUtil.stringToDate(data.getCreateAt(), "yyyy-MM-dd HH:mm:ss zzz")
                    .getTime();
            aq.id(R.id.tvFeedTime).text(new TimeAgo(this).timeAgo(time));
            // A null rank hides the rank label but keeps its space in the layout.
            if (data.getRank() == null) {
                // no ranking
                aq.id(R.id.tvRanking).invisible();
            } else {
                // show ranking
                aq.id(R.id.tvRanking).visible().text(data.getFormattedRank());
            }

            // text
            String message = data.getMessage();
            // Web addresses and email addresses inside the message become clickable links.
            if (!TextUtils.isEmpty(message)) {
                aq.id(R.id.tvFeedMessage)
                        .text(GeneralUtil.linkifyHtml(message, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES));
            } else {
                // An empty or null message is shown as empty text.
                message = "";
                aq.id(R.id.tvFeedMessage).text(message);
            }

            // image
            aq.id(R.id.imgFeed).clicked(this);
            if (TextUtils.isEmpty(data.getPhotoUrl())) {
                aq.id(R.id.imgFeed).gone();
            } else {
                aq.id(R.id.imgFeed).visible();
                aq.id(R.id.progressImageLoading).visible();
                // The spinner is hidden on both load success and failure; returning false from
                // both callbacks lets Glide still set the image or placeholder itself.
                GlideApp.with(getActivityContext())
                        .load(data.getPhotoUrl())
                        .placeholder(R.drawable.place_holder_big)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                        boolean isFirstResource) {
                                aq.id(R.id.progressImageLoading).invisible();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                           DataSource dataSource, boolean isFirstResource) {
                                aq.id(R.id.progressImageLoading).invisible();
                                return false;
                            }

                        })
                        .into(aq.id(R.id.imgFeed).getImageView());
            }

            // total feeds like
            aq.id(R.id.tvLikeFeedCount).text(String.valueOf(data.getLikeCount()));

            // total feeds comment
            aq.id(R.id.tvCommentFeedCount).text(String.valueOf(data.getCommentCount()));
            // The count shown just above comes from the post; the comment fetch overwrites it with
            // the number of comments actually listed.
            getComment();

            // like
            aq.id(R.id.llLikeFeed).clicked(this);
            // comment
            aq.id(R.id.llCommentFeed).clicked(this);
            aq.id(R.id.imgLike)
                    .image(data.isLiked() ? R.drawable.like_icon_big_hover : R.drawable.like_icon_big);
            aq.id(R.id.tvLikeFeed)
                    .text(data.isLiked() ? R.string.unlike : R.string.like);
            aq.id(R.id.tvLikeFeed)
                    .textColorId(data.isLiked() ? R.color.main : R.color.menu_text);

            // The logged-in user's avatar is shown beside the comment box.
            if (user != null) {
                GlideApp.with(getActivityContext())
                        .load(user.getAvatar())
                        .placeholder(R.drawable.default_avatar)
                        .into(aq.id(R.id.imgPostGallery).getImageView());
            }
        }
    }

    /**
     * Fetches the thread by the post's uid, not by commentId, so it also works after reloadData.
     * Only success is handled here; the result goes to loadData(WallList).
     */
    private void getComment() {
        String token = user != null ? user.getToken() : null;
        getSpiceManager().execute(new GetWall(data.getUid(), null, null, null, token), new SimpleSpiceListener<WallList>() {
            @Override
            public void onRequestSuccess(WallList result) {
                loadData(result);
            }
        });
    }

    /**
     * The first entry of the result is dropped as the post itself and the rest become the comment
     * list. For example, 4 entries give 3 comments and a count of 3.
     */
    private void loadData(WallList result) {
        if (result.size() > 0) {
            result.remove(0);
        }

        adapter = new WallCommentAdapter(this, result, new ICommentListener() {
            @Override
            public void onDeleteComment(int position, View view, View itemView) {
                // False marks this as a comment, so deleteComment skips the confirmation dialog.
                deleteComment(adapter.getItem(position), itemView, false);
            }

            @Override
            public void onReportComment(int position, View view, View itemView) {
                reportComment(adapter.getItem(position), itemView);
            }
        });
        aq.id(R.id.lvWallComment).adapter(adapter);

        // total feeds comment
        data.setCommentCount(result.size());
        aq.id(R.id.tvCommentFeedCount).text(String.valueOf(data.getCommentCount()));
    }

    /**
     * Reports either the post or a comment; does nothing when logged out or when the item is null.
     * The tapped view is disabled until the request ends so it can't be sent twice.
     */
    private void reportComment(final Wall item, final View itemView) {
        if (user != null && item != null) {
            itemView.setEnabled(false);
            getSpiceManager().execute(new Report(item.getUid(), user.getToken()), new SimpleSpiceListener<BaseDomain>() {
                @Override
                public void onRequestSuccess(BaseDomain result) {
                    itemView.setEnabled(true);
                    // Only an error given as a String is shown as text; any other result,
                    // including null, gets the success message.
                    if (result != null && result.getError() != null && result.getError() instanceof String) {
                        Utilities.showAlert(getActivityContext(), null, result.getError().toString(),
                                getString(R.string.ok));
                    } else {
                        Utilities.showAlert(getActivityContext(), null,
                                getString(R.string.msg_report_success), getString(R.string.ok));
                    }
                }

                @Override
                public void onRequestFailure(SpiceException ex) {
                    itemView.setEnabled(true);
                    Utilities.showToast(getActivityContext(), R.string.msg_err_unknown);
                }
            });
        }
    }

    /**
     * Deletes the post (isStatus true) or a comment. An expired login gets the renew dialog
     * instead. Only the post asks for confirmation, and cancelling re-enables the tapped view.
     */
    private void deleteComment(final Wall item, final View itemView, final boolean isStatus) {
        if (user != null && item != null) {
            if (user.isExpired()) {
                showRenewAccountDialog();
            } else if (isStatus) {
                Utilities.showDialog(this, null,
                        getString(R.string.msg_delete_confirmation),
                        getString(R.string.warning),
                        getString(R.string.ok), getString(R.string.cancel), false,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                doDelete(item, itemView, isStatus);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                itemView.setEnabled(true);
                            }
                        });
            } else {
                doDelete(item, itemView, isStatus);
            }
        }
    }

    /**
     * Sends the delete with the view disabled. Error code 3 is handled as the item not being
     * available: a comment gets a toast, and reloadData refetches the post, which leaves the
     * screen if the post is gone. Any other error is shown in an alert. Success leaves the screen
     * for the post or refetches comments for a comment.
     */
    private void doDelete(final Wall item, final View itemView, final boolean isStatus) {
        itemView.setEnabled(false);
        getSpiceManager().execute(new DeleteWall(item.getUid(), user.getToken()), new SimpleSpiceListener<BaseDomain>() {
            @Override
            public void onRequestSuccess(BaseDomain result) {
                itemView.setEnabled(true);
                if (result.getErrorCode() == 3) {
                    if (!isStatus) {
                        Utilities.showLongToast(getActivityContext(), R.string.msg_comment_not_available);
                    }
                    reloadData();
                } else if (result.getError() != null) {
                    Utilities.showAlert(getActivityContext(), null, result.getError().toString(), getString(R.string.ok));
                } else {
                    if (isStatus) {
                        backAndRefreshData();
                    } else {
                        getComment();
                    }
                }
            }

            @Override
            public void onRequestFailure(SpiceException ex) {
                super.onRequestFailure(ex);
                itemView.setEnabled(true);
            }
        });
    }

    private void backAndRefreshData() {
        // Setting the flag first makes onBackPressed post ReloadWall, unless shouldReload restarts
        // MainActivity instead.
        shouldRefreshWall = true;
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // shouldReload takes precedence over the refresh flag; the event is posted sticky so a
        // subscriber that registers later still receives it.
        if (shouldReload) {
            goToActivityClearStack(MainActivity.class);
        } else if (shouldRefreshWall) {
            EventBus.getDefault().postSticky(new ReloadWall());
        }

        // The activity finishes on every path.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgDeletePost:
                // data can still be null here before the post loads; deleteComment ignores a null
                // item.
                deleteComment(data, v, true);
                break;

            case R.id.imgFeed:
                if (data != null) {
                    Intent intent = new Intent(this, PreviewWallPostActivity.class);
                    // The preview screen receives the photo URL under the "image_path" key.
                    intent.putExtra("image_path", data.getPhotoUrl());
                    goToActivity(intent);
                }
                break;

            case R.id.imgReportPost:
                reportComment(data, v);
                break;

            // Unlike onBackPressed, both flags are checked on their own here, so a restart and a
            // ReloadWall event can both happen; the keyboard is hidden first.
            case R.id.llBack: {
                Utilities.hideSoftKeyboard(this);
                if (shouldReload) {
                    goToActivityClearStack(MainActivity.class);
                }
                if (shouldRefreshWall) {
                    EventBus.getDefault().postSticky(new ReloadWall());
                }
                finish();
                break;
            }

            case R.id.llCommentFeed: {
                if (user == null) {
                    showRequireAccountDialog();
                } else if (user.isExpired()) {
                    showRenewAccountDialog();
                } else {
                    // Focusing the field and opening the keyboard lets the user start typing a
                    // comment right away.
                    aq.id(R.id.txtComment).focus();
                    Utilities.showSoftKeyboard(this, aq.id(R.id.txtComment).getView());
                }
                break;
            }

            case R.id.llLikeFeed: {
                if (user == null) {
                    showRequireAccountDialog();
                } else if (user.isExpired()) {
                    showRenewAccountDialog();
                } else if (data != null) {
                    // The action toggles the current state: a liked post sends Unlike, otherwise
                    // Like. data changes only after the server answers, and the count shown is the
                    // server's likeCount, not a local plus or minus one.
                    boolean isLike = !data.isLiked();
                    if (isLike) {
                        getSpiceManager().execute(new LikeComment(data.getUid(), user.getToken()),
                                new SimpleSpiceListener<LikeResult>() {
                                    @Override
                                    public void onRequestSuccess(LikeResult result) {
                                        // Error code 3 means the post is no longer available, so
                                        // the screen closes and asks the wall to refresh.
                                        if (result.getErrorCode() == 3) {
                                            Utilities.showToast(getActivityContext(),
                                                    getString(R.string.msg_post_not_available));
                                            backAndRefreshData();
                                        } else {
                                            data.setLiked(true);
                                            data.setLikeCount(result.likeCount);
                                            aq.id(R.id.tvLikeFeedCount).text(String.valueOf(data.getLikeCount()));
                                            aq.id(R.id.imgLike)
                                                    .image(data.isLiked() ? R.drawable.like_icon_big_hover
                                                            : R.drawable.like_icon_big);
                                            aq.id(R.id.tvLikeFeed)
                                                    .text(data.isLiked() ? R.string.unlike : R.string.like);
                                            aq.id(R.id.tvLikeFeed)
                                                    .textColorId(data.isLiked() ? R.color.main : R.color.menu_text);
                                        }
                                    }
                                });
                    } else {
                        // Mirror of the like branch: clears the liked flag and takes the count
                        // from the response.
                        getSpiceManager().execute(new UnlikeComment(data.getUid(), user.getToken()),
                                new SimpleSpiceListener<LikeResult>() {
                                    @Override
                                    public void onRequestSuccess(LikeResult result) {
                                        if (result.getErrorCode() == 3) {
                                            Utilities.showToast(getActivityContext(),
                                                    getString(R.string.msg_post_not_available));
                                            backAndRefreshData();
                                        } else {
                                            data.setLiked(false);
                                            data.setLikeCount(result.likeCount);
                                            aq.id(R.id.tvLikeFeedCount).text(String.valueOf(data.getLikeCount()));
                                            aq.id(R.id.imgLike)
                                                    .image(data.isLiked() ? R.drawable.like_icon_big_hover
                                                            : R.drawable.like_icon_big);
                                            aq.id(R.id.tvLikeFeed)
                                                    .text(data.isLiked() ? R.string.unlike : R.string.like);
                                            aq.id(R.id.tvLikeFeed)
                                                    .textColorId(data.isLiked() ? R.color.main : R.color.menu_text);
                                        }
                                    }
                                });
                    }
                }
                break;
            }

            case R.id.llShareFeed:
                if (data != null) {
                    // The post's message and photo URL are copied into fields that postMessage
                    // reads.
                    shareMessage = data.getMessage();
                    shareImagePath = data.getPhotoUrl();
                    postMessage();
                }
                break;

            case R.id.tvPostComment:
                postComment();
                break;
            default:
                break;
        }
    }

    /**
     * Shown instead of any account action when the stored login has expired.
     */
    private void showRenewAccountDialog() {
        Utilities.showAlert(this, null, getString(R.string.msg_expire), getString(R.string.ok));
    }

    /**
     * Hides the keyboard and moves focus to the comment action row so the text field does not take
     * focus back.
     */
    private void removeSearchFocus() {
        Utilities.hideSoftKeyboard(this);
        aq.id(R.id.txtComment).getEditText().clearFocus();
        aq.id(R.id.llCommentFeed).getView().setFocusableInTouchMode(true);
        aq.id(R.id.llCommentFeed).focus();
    }

    /**
     * Posts the typed comment for the current post. It reads the login from preferences again, and
     * it does nothing when data is null or the text is empty.
     */
    private void postComment() {
        final UserInfo user = PreferenceHelper.getObject(this, "user_login", UserInfo.class);
        if (user == null) {
            showRequireAccountDialog();
        } else if (user.isExpired()) {
            showRenewAccountDialog();
        } else if (data == null || TextUtils.isEmpty(aq.id(R.id.txtComment).getText().toString())) {
            // Do nothing
        } else {
            String comment = aq.id(R.id.txtComment).getText().toString();
            List<String> taggedIds = new ArrayList<>();
            if (taggedUsers.size() > 0) {
                for (UserInfo userInfo : taggedUsers) {
                    // Tag user
                    String link = String.format(Locale.US, "<a href='shok://%s'>%s</a>", userInfo.getUid(), userInfo.getNickname());
                    comment = comment.replace("@" + userInfo.getNickname(), link);
                    // Only a user whose mention became a link is tagged, and once. A user picked from
                    // the list whose mention was later erased from the text gets no id in tags.
                    if (comment.contains(link) && !taggedIds.contains(userInfo.getUid())) {
                        taggedIds.add(userInfo.getUid());
                    }
                }
            }
            // Picks are cleared after every post. The ids are sent as one comma-joined string, for
            // example "42,7", or null when nothing was tagged.
            taggedUsers.clear();
            String tags = taggedIds.size() > 0 ? TextUtils.join(",", taggedIds) : null;

            // The field is cleared before the request is sent, so the text is not kept if posting
            // fails.
            removeSearchFocus();
            aq.id(R.id.txtComment).clear();
            getSpiceManager().execute(new PostComment(getActivityContext(), user.getToken(), comment, data.getUid(), null, tags),
                    new SimpleSpiceListener<Wall>() {
                        @Override
                        public void onRequestSuccess(Wall result) {
                            // Code 3 closes the screen because the post is gone; any other result
                            // refetches the thread to show the new comment.
                            if (result.getErrorCode() == 3) {
                                Utilities.showToast(getActivityContext(), getString(R.string.msg_post_not_available));
                                backAndRefreshData();
                            } else {
                                getComment();
                            }
                        }
                    });
        }
    }

    /**
     * Asks the user to set up an account. Confirming finishes this screen and opens MainActivity
     * with a cleared stack and a "view" extra holding the me_icon drawable id; cancelling only
     * dismisses the dialog.
     */
    private void showRequireAccountDialog() {
        Utilities.showDialog(this, null,
                getString(R.string.msg_account_req),
                null, getString(R.string.set_up_acc), getString(R.string.cancel), false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                        Intent intent = new Intent(getActivityContext(), MainActivity.class);
                        intent.putExtra("view", R.drawable.me_icon);
                        goToActivityClearStack(intent);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Shares through the Facebook share dialog. The link is the post photo URL, or the app's store
     * page when the post has no photo; the message is added as a quote only when it is not empty.
     * AUTOMATIC mode lets the SDK choose how the dialog is shown.
     */
    private void postMessage() {
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentUrl(Uri.parse(TextUtils.isEmpty(shareImagePath)
                ? "https://play.google.com/store/apps/details?id=com.pelrelix.shok" : shareImagePath));
        if (!TextUtils.isEmpty(shareMessage)) {
            builder.setQuote(shareMessage);
        }
        ShareDialog shareDialog = new ShareDialog(getActivityContext());
        shareDialog.show(builder.build(), ShareDialog.Mode.AUTOMATIC);
    }

    public void commentTextChanged(CharSequence s, int start, int before, int count) {
        // The cast assumes the text from an EditText, which is editable and so Spannable; web
        // addresses become link spans as the user types.
        Linkify.addLinks((Spannable) s, Linkify.WEB_URLS);
    }

    /**
     * Fills the comment box's suggestions from the global user list, showing them after one typed
     * character. The tokenizer treats the text after the nearest '@' before the cursor as the name
     * being typed.
     */
    private void initTagView() {
        UserAdapter adapter = new UserAdapter(getActivityContext(), GlobalApplication.getInstance().getUserList());
        inputEditText.setAdapter(adapter);
        inputEditText.setThreshold(1);
        inputEditText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            // Appends one space after a picked name, for example "bob" to "bob ", and copies the
            // spans from the picked text onto the new string so they are kept.
            public CharSequence terminateToken(CharSequence text) {
                int i = text.length();
                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }
                if (i > 0 && text.charAt(i - 1) == ' ') {
                    return text;
                } else {
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                                Object.class, sp, 0);

                        return sp;
                    } else {
                        return text + " ";
                    }
                }
            }

            // Walks back from the cursor to just after the nearest '@'. For "hi @bo" with the
            // cursor at 6 it stops at 4 and the token is "bo". With no '@' it returns the cursor,
            // so nothing is completed.
            public int findTokenStart(CharSequence text, int cursor) {
                int i = cursor;
                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }
                if (i >= 1 && text.charAt(i - 1) == '@') {
                    return i;
                } else {
                    return cursor;
                }
            }

            // The token ends at the first space at or after the cursor, or at the end of the text.
            public int findTokenEnd(CharSequence text, int cursor) {
                int i = cursor;
                int len = text.length();

                while (i < len) {
                    if (text.charAt(i) == ' ') {
                        return i;
                    } else {
                        i++;
                    }
                }

                return len;
            }
        });
    }

    private void updateUserList() {
        // The cached list is evicted first, so this execute always fetches from the network. The
        // fresh result is then cached for ten minutes under the request class name.
        getSpiceManager().removeDataFromCache(UserListResult.class, GetUsers.class.getSimpleName());
        getSpiceManager().execute(new GetUsers(null),
                GetUsers.class.getSimpleName(),
                DurationInMillis.ONE_MINUTE * 10,
                new SimpleSpiceListener<UserListResult>() {
                    @Override
                    public void onRequestSuccess(UserListResult userInfos) {
                        GlobalApplication.getInstance().setUserList(userInfos);
                        initTagView();
                    }
                });
    }
}
