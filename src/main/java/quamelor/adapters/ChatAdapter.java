/*
 * Backs a chat list view that draws each ChatMessage as a right-hand bubble when its user id
 * equals the signed-in user's id, and as a left-hand bubble otherwise. Each bubble shows either
 * text or an image thumbnail. The list is kept ordered by creation time. Incoming batches first
 * try to replace existing entries matched by unique hash, and only the unmatched ones are inserted
 * in order. Failed sends are flagged, cleared or removed by unique hash, and each change calls
 * notifyDataSetChanged. Thumbnails load asynchronously through Universal Image Loader, with a
 * pre-processor that rotates bitmaps using the capture time set by setCaptureTime.
 */
package quamelor.adapters;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.events.innerdata.ShowChatMessageDeletionDialogEvent;
import quamelor.fragments.ChatFragment;
import quamelor.interfaces.LoadableListViewInterface;
import quamelor.models.ChatMessage;
import quamelor.models.ChatMessageToSend;
import quamelor.models.apimodels.Post;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.ViewHelper;

public class ChatAdapter extends BaseListAdapter<ChatMessage> implements LoadableListViewInterface
{
    /**
     * Read once in the constructor; every row compares its message's user id against this value to
     * choose a side.
     */
    private String currentUserId;

    private BaseActivity context;
    private ChatFragment fragment;
    private int leftOrRightChatItemPadding;
    private int topOrBottomChatItemPadding;
    private int bottomLastChatItemPadding;
    private int leftOrRightImagePadding;
    private int topImagePadding;
    private int bottomImagePadding;
    /**
     * Square decode target whose sides both equal chat_photo_h; only its height drives the size
     * the thumbnail is given on screen.
     */
    private ImageSize targetSize;
    /**
     * Upper bound on a thumbnail's width, padding included: the screen width minus one
     * extra_large_offset and two xlarge_offset.
     */
    private int maxPhotoW;
    /**
     * Passed to GraphicsUtils.checkRotate for every decoded bitmap; stays 0 until setCaptureTime
     * is called.
     */
    private long captureTime;

    public ChatAdapter(ChatFragment fragment)
    {
        super(new ArrayList<ChatMessage>());
        this.fragment = fragment;
        this.context = fragment.getBaseActivity();
        // The current user must already be set, because its id is dereferenced here while the
        // adapter is built.
        currentUserId = context.getApp().getCurrentUser().getId();
        leftOrRightChatItemPadding = context.getResources().getDimensionPixelSize(R.dimen.xlarge_offset);
        topOrBottomChatItemPadding = context.getResources().getDimensionPixelSize(R.dimen.small_offset);
        bottomLastChatItemPadding = context.getResources().getDimensionPixelSize(R.dimen.xlarge_offset);
        leftOrRightImagePadding = context.getResources().getDimensionPixelSize(R.dimen.xsmall_offset);
        topImagePadding = context.getResources().getDimensionPixelSize(R.dimen.small_offset);
        bottomImagePadding = context.getResources().getDimensionPixelSize(R.dimen.xmedium_offset);
        int maxPhotoH = context.getResources().getDimensionPixelSize(R.dimen.chat_photo_h);
        targetSize = new ImageSize(maxPhotoH, maxPhotoH);
        maxPhotoW = context.getScreenWidth() - context.getResources().getDimensionPixelSize(R.dimen.extra_large_offset)
                - context.getResources().getDimensionPixelSize(R.dimen.xlarge_offset) * 2;
        captureTime = 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        ViewHolder holder;

        if (view == null)
        {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            view = layoutInflater.inflate(R.layout.item_chat, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else
            holder = (ViewHolder) view.getTag();

        // These defaults apply when getItem returns null: empty text and time, no image, drawn as
        // another user's bubble.
        String message = "";
        String time = "";
        String url = null;
        String largePhotoUrl = null;
        boolean isCurrentUser = false;
        ChatMessage chatMessage = getItem(position);
        Post post = null;
        ChatMessageToSend error = null;
        if (chatMessage != null)
        {
            message = chatMessage.getText();
            time = chatMessage.getFormattedTime(context);
            url = chatMessage.getGridImageUrl();
            largePhotoUrl = chatMessage.getLargeImageUrl();
            // TextUtils.equals is null-safe, so a message with no user id goes to the left side
            // unless the current user's id is also null.
            isCurrentUser = TextUtils.equals(chatMessage.getUserId(), currentUserId);
            post = chatMessage.getPost();
            // A shared post replaces the message's own grid image, while largePhotoUrl stays the
            // message's; setActionForImage then opens the post instead of the photo.
            if (post != null)
            {
                url = post.getGridOrImageUrl();
            }
            error = chatMessage.getErrorMsg();
        }
        if (isCurrentUser)
        {
            holder.leftChatLL.setVisibility(View.GONE);
            holder.rightChatLL.setVisibility(View.VISIBLE);
            // A null or empty url means a text-only bubble. Both views' visibility is set on every
            // call because a recycled row may last have shown the other kind.
            if (TextUtils.isEmpty(url))
            {
                holder.rightMessageTV.setText(message);
                holder.rightIV.setVisibility(View.GONE);
                holder.rightMessageTV.setVisibility(View.VISIBLE);
            }
            else
            {
                displayImageWithCheckRotate(holder.rightIV, url);
                holder.rightMessageTV.setVisibility(View.GONE);
                holder.rightIV.setVisibility(View.VISIBLE);
                setActionForImage(holder.rightIV, largePhotoUrl, post);
            }
            // Only own messages carry the error icon. INVISIBLE rather than GONE keeps the icon's
            // space reserved, so the bubble does not shift when the error clears.
            if (error != null)
            {
                holder.rightChatErrorIV.setVisibility(View.VISIBLE);
                // The final copy is needed because error is reassigned above, so the anonymous
                // listener cannot capture it directly.
                final ChatMessageToSend send = error;
                holder.rightChatErrorIV.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        BaseActivity.getEventBus().post(new ShowChatMessageDeletionDialogEvent(send));
                    }
                });
            }
            else
            {
                holder.rightChatErrorIV.setVisibility(View.INVISIBLE);
            }
            holder.rightTimeTV.setText(time);
        }
        else
        {
            holder.leftChatLL.setVisibility(View.VISIBLE);
            holder.rightChatLL.setVisibility(View.GONE);
            if (TextUtils.isEmpty(url))
            {
                holder.leftMessageTV.setText(message);
                holder.leftIV.setVisibility(View.GONE);
                holder.leftMessageTV.setVisibility(View.VISIBLE);
            }
            else
            {
                displayImageWithCheckRotate(holder.leftIV, url);
                holder.leftMessageTV.setVisibility(View.GONE);
                holder.leftIV.setVisibility(View.VISIBLE);
                setActionForImage(holder.leftIV, largePhotoUrl, post);
            }
            holder.leftTimeTV.setText(time);
        }

        // The last row gets bottomLastChatItemPadding instead of the small offset, so the final
        // message sits clear of the list's bottom edge; with 5 items, only position 4 gets it.
        holder.chatLL.setPadding(leftOrRightChatItemPadding,
                topOrBottomChatItemPadding,
                leftOrRightChatItemPadding, position == getCount() - 1 ? bottomLastChatItemPadding : topOrBottomChatItemPadding);

        return view;
    }

    /**
     * Replaces any listener left over from a recycled row. With no post, tapping opens url in the
     * photo viewer, and url may be null when the message has no large image. With a post, tapping
     * opens its detail screen with the post's peer.
     */
    private void setActionForImage(ImageView image, final String url, final Post post)
    {
        image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (post == null)
                {
                    context.openPhotoView(url);
                }
                else
                {
                    context.startDetailPostActivity(post, post.getPeer(), null);
                }
            }
        });
    }

    /**
     * Tags the view with the url and clears its drawable, so a recycled row does not show the
     * previous image while loading. Loading targets a NonViewAware, so the loader never touches
     * the ImageView; the listener below sets the bitmap itself.
     */
    private void displayImageWithCheckRotate(final ImageView image, final String url)
    {
        if (image != null)
        {
            image.setTag(R.id.url, url);
            image.setImageDrawable(null);
            ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);

            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .preProcessor(new BitmapProcessor()
                    {
                        @Override
                        public Bitmap process(Bitmap bitmap)
                        {
                            // Runs on each freshly decoded bitmap before it is cached, so the
                            // rotation from checkRotate, based on url and captureTime, is what
                            // later displays reuse.
                            return bitmap != null ? GraphicsUtils.checkRotate(context, url, bitmap, captureTime) : bitmap;
                        }
                    })
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoader.getInstance().displayImage(url, imageAware, options, new ImageLoadingListener()
            {
                @Override
                public void onLoadingStarted(String imageUri, View view)
                {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                {
                    // Guards recycled rows: by the time loading ends, this ImageView may have been
                    // tagged with another message's url, and then the result is dropped.
                    if (ViewHelper.isSameImage(image, url))
                    {
                        if (loadedImage != null)
                        {
                            // Height is fixed at the target height and width follows the bitmap's
                            // aspect ratio with integer division; for a target of 200 and a
                            // 400x300 bitmap, w = 200*400/300 = 266. Padding is added next and the
                            // width is then capped at maxPhotoW, leaving the height unchanged.
                            int h = targetSize.getHeight();
                            int w = targetSize.getHeight() * loadedImage.getWidth() / loadedImage.getHeight();
                            h += bottomImagePadding + topImagePadding;
                            w += leftOrRightImagePadding * 2;

                            if (w > maxPhotoW)
                            {
                                w = maxPhotoW;
                            }
                            ViewHelper.setWidth(image, w);
                            ViewHelper.setHeight(image, h);
                        }
                        image.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view)
                {

                }
            });
        }
    }

    /**
     * Looks for the first message with the same unique hash and swaps it in only when the new one
     * has a non-empty id. It returns true on any hash match, even without a swap, so addAll treats
     * that message as present and never inserts a duplicate. It returns false for a null message.
     */
    public boolean replace(ChatMessage msg)
    {
        boolean result = false;
        if (msg != null)
        {
            List<ChatMessage> list = getList();
            for (int i = 0; i < list.size(); i++)
            {
                ChatMessage m = list.get(i);
                if (m != null && TextUtils.equals(m.getUniqueHash(), msg.getUniqueHash()))
                {
                    if (!TextUtils.isEmpty(msg.getId()))
                    {
                        list.set(i, msg);
                        notifyDataSetChanged();
                    }
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Public entry point that notifies the view after every single insertion.
     */
    public void addMessage(ChatMessage msg)
    {
        addMessage(msg, true);
    }

    // Inserts the message before the first one created later, keeping the list ordered by creation time
    private void addMessage(ChatMessage msg, boolean isNotifyDataSetChanged)
    {
        // Only a strictly later creation time stops the scan, so ties go after existing messages
        // with that time: with times 10, 20, 30, a new 20 is inserted at index 2. Null entries are
        // skipped, and a message later than all others is appended.
        if (msg != null)
        {
            List<ChatMessage> list = getList();
            int i = 0;
            for (; i < list.size(); i++)
            {
                ChatMessage m = list.get(i);
                if (m != null && m.getCreatedAt() > msg.getCreatedAt())
                {
                    break;
                }
            }
            list.add(i, msg);
            if (isNotifyDataSetChanged)
            {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks only the first message whose hash matches; if none matches, nothing changes and no
     * notification is sent.
     */
    public void setErrorToMessage(ChatMessageToSend msg)
    {
        if (msg != null)
        {
            List<ChatMessage> list = getList();
            for (ChatMessage m : list)
            {
                if (m != null && TextUtils.equals(m.getUniqueHash(), msg.getUniqueHash()))
                {
                    m.setErrorMsg(msg);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * A null or empty hash is ignored, so no message is matched by an absent hash.
     */
    public void removeErrorFromMessage(String uniqueHash)
    {
        if (!TextUtils.isEmpty(uniqueHash))
        {
            List<ChatMessage> list = getList();
            for (ChatMessage m : list)
            {
                if (m != null && TextUtils.equals(m.getUniqueHash(), uniqueHash))
                {
                    m.setErrorMsg(null);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Removing inside the for-each loop works only because break follows at once; continuing to
     * iterate after the removal would throw ConcurrentModificationException.
     */
    public void removeMessage(ChatMessageToSend msg)
    {
        if (msg != null)
        {
            List<ChatMessage> list = getList();
            for (ChatMessage m : list)
            {
                if (m != null && TextUtils.equals(m.getUniqueHash(), msg.getUniqueHash()))
                {
                    list.remove(m);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }


    /**
     * The elements are cast unchecked to ChatMessage. isScrollToBottom is taken before anything is
     * inserted, so only a batch that fills an empty list scrolls to the bottom.
     */
    @Override
    public void addAll(Collection collection)
    {
        if (collection != null && collection.size() != 0)
        {
            boolean isScrollToBottom = getList().size() == 0;
            List<ChatMessage> tempList = new ArrayList<>();
            List<ChatMessage> alreadyAddedList = new ArrayList<>();
            tempList.addAll((Collection<? extends ChatMessage>) collection);
            for (ChatMessage m : tempList)
            {
                boolean isReplaced = replace(m);
                if (isReplaced)
                {
                    alreadyAddedList.add(m);
                }
            }

            // Every replace call finishes before any insertion, so two messages in one batch with
            // the same new hash are both inserted. Insertions then skip per-item notification in
            // favour of the single call below.
            tempList.removeAll(alreadyAddedList);

            for (ChatMessage m : tempList)
            {
                addMessage(m, false);
            }
            notifyDataSetChanged();
            if (isScrollToBottom)
                fragment.scrollToBottom();
        }
    }

    /**
     * Goes through the same time-ordered insertion as addAll, so each message's position comes
     * from its creation time, not from this method. Only the scroll target differs.
     */
    @Override
    public void addAllToTop(Collection collection)
    {
        if (collection != null && collection.size() != 0)
        {
            addAll(collection);
            notifyDataSetChanged();
            fragment.scrollToTop();
        }
    }

    /**
     * Clears the backing list in place, so the adapter keeps the same list object.
     */
    @Override
    public void removeAll()
    {
        getList().clear();
        notifyDataSetChanged();

    }

    /**
     * Affects only bitmaps processed by the pre-processor after this call.
     */
    public void setCaptureTime(long captureTime)
    {
        this.captureTime = captureTime;
    }

    /**
     * Looks up each row's child views once at inflation; getView stores it as the row's tag and
     * reuses it when a view is recycled.
     */
    public static class ViewHolder
    {
        public TextView leftMessageTV;
        public TextView leftTimeTV;
        public TextView rightMessageTV;
        public TextView rightTimeTV;
        public LinearLayout leftChatLL;
        public LinearLayout rightChatLL;
        public LinearLayout chatLL;
        public ImageView rightIV;
        public ImageView leftIV;
        public ImageView rightChatErrorIV;

        public ViewHolder(View view)
        {
            leftMessageTV = (TextView) view.findViewById(R.id.leftMessageTV);
            leftTimeTV = (TextView) view.findViewById(R.id.leftTimeTV);
            leftChatLL = (LinearLayout) view.findViewById(R.id.leftChatLL);
            rightMessageTV = (TextView) view.findViewById(R.id.rightMessageTV);
            rightTimeTV = (TextView) view.findViewById(R.id.rightTimeTV);
            rightChatLL = (LinearLayout) view.findViewById(R.id.rightChatLL);
            chatLL = (LinearLayout) view.findViewById(R.id.chatLL);
            rightIV = (ImageView) view.findViewById(R.id.rightIV);
            leftIV = (ImageView) view.findViewById(R.id.leftIV);
            rightChatErrorIV = (ImageView) view.findViewById(R.id.rightChatErrorIV);
        }

    }
}
