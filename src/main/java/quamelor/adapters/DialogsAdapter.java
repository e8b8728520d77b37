/*
 * Shows the user's chat dialogs, one row per dialog, with the partner's avatar, nick, the time and
 * text of the latest message, and a marker for unread dialogs. Tapping a row opens the chat with
 * that partner. A long press offers a delete action, which sends a server request and, on success,
 * clears the stored new-message state and posts an event on the bus. The row itself is not removed
 * here. The add methods assert that they run on the UI thread and ignore empty input.
 */
package quamelor.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import quamelor.App;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.dialogs.ContextDialog;
import quamelor.events.Bus;
import quamelor.events.innerdata.DeleteDialogEvent;
import quamelor.fragments.BaseMainScreenFragment;
import quamelor.interfaces.LoadableListViewInterface;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.ChatMessage;
import quamelor.models.CommonResult;
import quamelor.models.apimodels.Dialog;
import quamelor.models.apimodels.Peer;
import quamelor.models.request.chat.DeleteDialogRequest;
import quamelor.utils.Callback;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.helpers.ViewHelper;
import quamelor.utils.server.ResponseCallback;

public class DialogsAdapter extends BaseListAdapter<Dialog> implements LoadableListViewInterface {

    private BaseActivity context;
    private BaseMainScreenFragment fragment;

    private ImageSize targetSize;

    public DialogsAdapter(BaseMainScreenFragment fragment, List<Dialog> list) {
        super(list);
        this.fragment = fragment;
        this.context = fragment.getBaseActivity();
        int sizeThumb = context.getResources().getDimensionPixelSize(R.dimen.small_profile_photo_height);
        targetSize = new ImageSize(sizeThumb, sizeThumb);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_dialog, parent, false);
            holder = new ViewHolder();
            holder.profilePhotoIV = (ImageView) convertView.findViewById(R.id.profilePhotoIV);
            holder.commentAuthorTV = (TextView) convertView.findViewById(R.id.commentAuthorTV);
            holder.commentTimeTV = (TextView) convertView.findViewById(R.id.commentTimeTV);
            holder.commentTV = (TextView) convertView.findViewById(R.id.commentTV);
            holder.divider1LL = (LinearLayout) convertView.findViewById(R.id.divider1LL);
            holder.commentLL = (LinearLayout) convertView.findViewById(R.id.commentLL);
            holder.unreadMessagesLineLL = (LinearLayout) convertView.findViewById(R.id.unreadMessagesLineLL);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String commentTime = "";
        String commentAuthor = "";
        String commentContent = "";
        String avatar = null;
        boolean isRead = true;

        Peer officialPeer = null;

        final Dialog dialog = getItem(position);
        if (dialog != null) {
            // The dialog's user becomes a Peer whose chat room id is set to the dialog id;
            // openChat later receives that peer. The read state is taken only when a peer exists,
            // so a row without one is shown as read.
            officialPeer = Peer.newInstance(dialog.getUser());
            if (officialPeer != null) {

                officialPeer.setChatRoomId(dialog.getId());

                commentAuthor = officialPeer.getNick();
                avatar = officialPeer.getAvatarThumbOrImageUrl();
                isRead = dialog.isRead();
            }

            ChatMessage latestMessage = dialog.getLatestMessage();
            if (latestMessage != null) {
                commentTime = latestMessage.getFormattedTime(context);
                commentContent = latestMessage.getText();

                // A message with no text but with an image or an attached post is summarised with
                // the attachment label, so the row is not left blank.
                if(TextUtils.isEmpty(commentContent) && (!TextUtils.isEmpty(latestMessage.getGridImageUrl()) || latestMessage.getPost() != null)) {
                    commentContent = context.getString(R.string.attachment);
                }
            }
        }

        // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows keep the
        // same layout.
        if (isRead) {
            holder.unreadMessagesLineLL.setVisibility(View.INVISIBLE);
        } else {
            holder.unreadMessagesLineLL.setVisibility(View.VISIBLE);
        }

        if (position == 0) {
            holder.divider1LL.setVisibility(View.GONE);
        } else {
            holder.divider1LL.setVisibility(View.VISIBLE);
        }

        ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);

        holder.profilePhotoIV.setImageBitmap(null);
        GraphicsUtils.displayRoundedImage(context, avatar, holder.profilePhotoIV, imageAware);

        holder.commentTimeTV.setText(commentTime);
        holder.commentTV.setText(commentContent);
        holder.commentAuthorTV.setText(commentAuthor);

        ViewHelper.showVip(holder.commentAuthorTV, officialPeer);

        final Peer finalOfficialPeer = officialPeer;
        holder.commentLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalOfficialPeer != null) {
                    context.openChat(finalOfficialPeer);
                }
            }
        });

        // The context menu has one entry, so only index 0 (delete) does anything. Exceptions
        // raised while building or showing the dialog are logged to Tracer and Crashlytics. The
        // press is always reported as handled.
        holder.commentLL.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    new ContextDialog()
                        .setItems(new String[]{App.get().getString(R.string.delete)})
                        .setOnItemClicked(new Callback<Integer>() {
                            @Override
                            public void call(Integer position) {
                                switch (position) {
                                    case 0: {
                                        ServerHelper.send(
                                            new DeleteDialogRequest(dialog.getId()),
                                            new ResponseCallback<CommonResult>(true) {
                                                @Override
                                                public void onSuccess(CommonResult response) {
                                                    // Clears the stored new-message state for this
                                                    // dialog and the current user, then posts
                                                    // DeleteDialogEvent; this adapter does not remove
                                                    // the row itself.
                                                    SharedPreferencesManager.clearNewChatMessages(App.get(), dialog.getId(), App.get().getCurrentUser().getId());
                                                    Bus.get().post(new DeleteDialogEvent());
                                                }
                                            });
                                    }
                                    break;
                                }

                            }
                        })
                        .show(fragment.getActivity().getSupportFragmentManager());
                } catch (Exception e) {
                    Tracer.e(e);
                    CrashlyticsHelper.e(e);
                }
                return true;
            }
        });

        return convertView;
    }

    public static class ViewHolder {
        public ImageView profilePhotoIV;
        public TextView commentAuthorTV;
        public TextView commentTimeTV;
        public TextView commentTV;
        public LinearLayout divider1LL;
        public LinearLayout commentLL;
        public LinearLayout unreadMessagesLineLL;
    }

    @Override
    public void addAll(Collection collection) {
        ViewHelper.assertUiThread();
        if (collection != null && collection.size() != 0) {
            getList().addAll(collection);
            notifyDataSetChanged();
        }
    }

    @Override
    public void addAllToTop(Collection collection) {
        ViewHelper.assertUiThread();
        if (collection != null && collection.size() != 0) {
            getList().clear();
            getList().addAll(collection);
            notifyDataSetChanged();
        }
    }

    @Override
    public void removeAll() {
        getList().clear();
        notifyDataSetChanged();
    }

    /**
     * Unlike addAllToTop, this clears first, so an empty response leaves the list empty.
     */
    public void setItems(ArrayList<Dialog> response) {
        getList().clear();
        addAll(response);
        notifyDataSetChanged();
    }
}
