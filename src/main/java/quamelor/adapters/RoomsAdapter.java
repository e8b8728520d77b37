/*
 * Displays rooms in a RecyclerView and places section header rows among the room rows. setItems
 * and addAll fill the shared items list. addAll strips entries without a band and inserts a header
 * before the first my-profile room, the first admin room and the first member room, so callers
 * must supply rooms already grouped in that order. getItemViewType chooses a room row or a
 * separator row by whether an item has a band. The inner view holders read the adapter's mode
 * flag, selection index and callback directly: in publication mode a click records and highlights
 * a selection, otherwise it goes straight to the callback.
 */
package quamelor.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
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
import java.util.Iterator;
import java.util.List;

import quamelor.App;
import quamelor.R;
import quamelor.interfaces.LoadableListViewInterface;
import quamelor.models.RoomsAdapterItem;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.PostImageContainer;
import quamelor.models.apimodels.Room;
import quamelor.utils.Callback;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Tracer;

public class RoomsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements LoadableListViewInterface {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; any other
     * value makes onCreateViewHolder throw.
     */
    private static final int TYPE_ROOM = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int EMPTY_SECTION_COUNT = 2;
    /**
     * Adapter position of the row picked in publication mode, compared with each bound position to
     * draw the selected ring; -1 means nothing has been picked yet.
     */
    private int selectionIndex = -1;
    /**
     * Backing list in display order with headers included; every change to it is followed by a
     * full notifyDataSetChanged.
     */
    private List<RoomsAdapterItem> items = new ArrayList<>();

    private Callback<RoomsAdapterItem> mCallback;

    private Fragment fragment;

    private FragmentActivity context;
    /**
     * When true, rows get larger ringed avatars, no dividers, lighter header text and
     * click-to-select behaviour instead of plain click forwarding.
     */
    private boolean isForPublicationFragment;

    public RoomsAdapter(Fragment fragment, boolean isForPublicationFragment) {
        this.fragment = fragment;
        context = fragment.getActivity();
        this.isForPublicationFragment = isForPublicationFragment;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    /**
     * Valid only once a click has set selectionIndex, since the index starts at -1.
     */
    public RoomsAdapterItem getSelectedBand() {
        return items.get(selectionIndex);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        RecyclerView.ViewHolder viewHolder;

        // Room rows reuse the item_liked layout, and RoomViewHolder hides the parts of it that are
        // not needed here.
        if (viewType == TYPE_ROOM) {
            final View rootView = LayoutInflater.from(context)
                    .inflate(R.layout.item_liked, parent, false);

            viewHolder = new RoomViewHolder(rootView, context);
        }
        else if (viewType == TYPE_SEPARATOR) {
            final View rootView = LayoutInflater.from(context)
                    .inflate(R.layout.item_rooms_separator, parent, false);

            viewHolder = new SeparatorViewHolder(rootView);
        }
        else {
            throw new RuntimeException("there is no type that matches the type " + viewType
                    + " + make sure your using types correctly");
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder recyclerViewHolder,
                                 final int position) {

        final RoomsAdapterItem item = items.get(position);

        // The holder class follows from getItemViewType, which gives a null item the separator
        // type, so a null item is shown as a header with null text.
        if (recyclerViewHolder instanceof RoomViewHolder) {
            final RoomViewHolder holder = (RoomViewHolder) recyclerViewHolder;

            final Room room;
            if (item != null) {
                room = item.getBand();
            }
            else {
                room = null;
            }

            // Only the last row is the bottom and hides its divider, e.g. with 7 items that is
            // position 6.
            final boolean isBottom = position == getItemCount() - 1;

            holder.setData(room, isBottom, position);
        }
        else if (recyclerViewHolder instanceof SeparatorViewHolder) {

            final SeparatorViewHolder holder = (SeparatorViewHolder) recyclerViewHolder;

            final String name;
            if (item != null) {
                // Header text depends on the section type and on the mode, and is resolved through
                // the fragment.
                name = item.getSectionName(fragment, isForPublicationFragment);
            }
            else {
                name = null;
            }

            holder.separatorTV.setText(name);
        }
    }

    @Override
    public int getItemViewType(final int position) {

        final RoomsAdapterItem item = items.get(position);

        // Items without a band, such as the section headers inserted in addAll, render as
        // separators, and a null item counts as one too.
        final boolean isRoom = (item != null) && (item.getBand() != null);
        if (isRoom) {
            return TYPE_ROOM;
        } else {
            return TYPE_SEPARATOR;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces all content. When addMyProfile is true, a room built from the current user's nick,
     * full name and avatar is flagged as the user's own and put first, so addAll places the
     * MY_PROFILE header at the very top.
     */
    public void setItems(ArrayList<RoomsAdapterItem> items, boolean addMyProfile) {
        Tracer.print(Dumper.dump(items));

        removeAll();

        final BaseServerUser user = App.get().getCurrentUser();

        if (addMyProfile) {
            final String nick = user.getNick();
            final String fullName = user.getFullName();
            final PostImageContainer avatar = user.getAvatar();

            final Room myProfileRoom = new Room();
            myProfileRoom.setAvatar(avatar);
            myProfileRoom.setFullName(fullName);
            myProfileRoom.setNick(nick);

            final RoomsAdapterItem adapterItem = new RoomsAdapterItem(myProfileRoom);
            adapterItem.setMyProfileRoom(true);

            // The parameter shadows the field, so this inserts into the caller's list, which
            // addAll then appends to the field.
            items.add(0, adapterItem);
        }

        addAll(items);
    }

    @Override
    public void addAll(final Collection list) {
        Tracer.print(Dumper.dump(list));
        // New entries go after the existing ones, so a further page lands below the rows already
        // shown.
        items.addAll(list);

        final Iterator<RoomsAdapterItem> iterator = items.iterator();

        // Strip every entry without a band, the kind getItemViewType shows as a separator, before
        // the passes below insert their headers.
        while (iterator.hasNext()) {
            final RoomsAdapterItem item = iterator.next();

            if (item.getBand() == null) {
                iterator.remove();
            }
        }

        // Each pass inserts one header before the first matching room and then breaks, because the
        // insert shifts the match to i+1 and continuing would find it again and insert without
        // end. For example, [A admin, B member, C admin] becomes [ADMIN_OF_BANDS, A,
        // MEMBER_OF_BANDS, B, C], since only the first room of each role gets a header.
        for (int i = 0; i < items.size(); i++) {
            final RoomsAdapterItem item = items.get(i);

            if (item.isMyProfileRoom()) {
                items.add(i, new RoomsAdapterItem(RoomsAdapterItem.RoomsAdapterSectionType.MY_PROFILE));
                break;
            }
        }

        for (int i = 0; i < items.size(); i++) {
            final RoomsAdapterItem item = items.get(i);

            // The band null check skips the band-less header entries inserted by earlier passes.
            if ((item.getBand() != null) && TextUtils.equals(item.getBand().getRole(), "admin")) {
                items.add(i, new RoomsAdapterItem(RoomsAdapterItem.RoomsAdapterSectionType.ADMIN_OF_BANDS));
                break;
            }
        }

        for (int i = 0; i < items.size(); i++) {
            final RoomsAdapterItem item = items.get(i);

            if ((item.getBand() != null) && TextUtils.equals(item.getBand().getRole(), "member")) {
                items.add(i, new RoomsAdapterItem(RoomsAdapterItem.RoomsAdapterSectionType.MEMBER_OF_BANDS));
                break;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void addAllToTop(final Collection collection) {
        // Prepending is not supported, so callers must use addAll or setItems.
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeAll() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Forwards the selected entry and does nothing when no callback is registered.
     */
    private void onItemSelected() {
        if (mCallback == null) {
            return;
        }

        mCallback.call(getSelectedBand());
    }

    public void setOnItemClickedCallback(Callback<RoomsAdapterItem> callback) {
        mCallback = callback;
    }

    /**
     * A non-static inner class, so it reads the adapter's mode flag, selectionIndex, items and
     * callback directly.
     */
    class RoomViewHolder extends RecyclerView.ViewHolder {

        public FragmentActivity context;

        public ImageView profilePhotoIV;
        public TextView nickTV;
        public LinearLayout itemLikedLL;
        private LinearLayout dividerLL;
        public ImageSize targetSize;

        public RoomViewHolder(final View view, final FragmentActivity context) {
            super(view);

            this.context = context;

            profilePhotoIV = (ImageView) view.findViewById(R.id.profilePhotoIV);
            nickTV = (TextView) view.findViewById(R.id.nickTV);
            final TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
            final TextView followTV = (TextView) view.findViewById(R.id.followTV);
            itemLikedLL = (LinearLayout) view.findViewById(R.id.itemLikedLL);
            dividerLL = (LinearLayout) view.findViewById(R.id.dividerLL);

            int ringSize;

            // In publication mode the avatar grows by four ring widths, e.g. a 40px photo with a
            // 2px ring becomes 48px, and that size is also written into the view's layout params.
            int profilePhotoSize = context.getResources().getDimensionPixelSize(R.dimen.small_profile_photo_height);

            if (isForPublicationFragment) {
                ringSize = context.getResources().getDimensionPixelSize(R.dimen.ring_size_around_profile_image);

                profilePhotoSize += (ringSize * 4);

                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) profilePhotoIV.getLayoutParams();

                params.height = profilePhotoSize;

                params.width = profilePhotoSize;
            }

            // Decode size passed to the image loader on every bind of this holder.
            targetSize = new ImageSize(profilePhotoSize, profilePhotoSize);


            // The name and follow texts of the shared layout are not used in this list.
            nameTV.setVisibility(View.GONE);
            followTV.setVisibility(View.GONE);
        }

        public void setData(final Room room, final boolean isBottom,
                            final int position) {

            // A null room leaves an empty nick and a null photo URL.
            String nick = "";

            String profilePhotoURL = null;

            if (room != null) {
                profilePhotoURL = room.getAvatarThumbOrImageUrl();

                // nick is still empty here, so it becomes "@" plus the room's nick, e.g. "@abc".
                if (TextUtils.isEmpty(nick)) {
                    nick = "@" + room.getNick();
                }
            }

            // Clear the recycled image first so the previous row's avatar does not stay visible
            // while the new one loads.
            profilePhotoIV.setImageBitmap(null);

            // NonViewAware lets the loader fetch at targetSize with crop scaling without tying the
            // request to the ImageView, which the helpers receive separately.
            final ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);

            if (isForPublicationFragment) {
                // The ring is drawn in its selected style only for the row whose position equals
                // selectionIndex.
                GraphicsUtils.getRoundedImageWithWhiteAndCyanRingIsSelected(context, profilePhotoURL,
                        profilePhotoIV, imageAware, position == selectionIndex);
            }
            else {
                GraphicsUtils.displayRoundedImage(context, profilePhotoURL,
                        profilePhotoIV, imageAware);
            }

            nickTV.setText(nick);

            // The listener captures the position at bind time, and since every change triggers
            // notifyDataSetChanged, rows are rebound and the captured position stays current.
            itemLikedLL.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (isForPublicationFragment) {
                        // Record the selection, rebind every row so the highlight moves, then
                        // report the selected entry.
                        selectionIndex = position;
                        notifyDataSetChanged();

                        onItemSelected();
                    }
                    else {
                        if (mCallback != null) {
                            mCallback.call(items.get(position));
                        }
                    }
                }
            });

            // Dividers show only between rows of the normal list.
            if (isForPublicationFragment || isBottom) {
                dividerLL.setVisibility(View.GONE);
            }
            else {
                dividerLL.setVisibility(View.VISIBLE);
            }
        }
    }

    class SeparatorViewHolder extends RecyclerView.ViewHolder {

        public TextView separatorTV;

        public SeparatorViewHolder(final View view) {
            super(view);

            separatorTV = (TextView) view.findViewById(R.id.separatorTV);

            // Headers get lighter text in publication mode.
            if (isForPublicationFragment) {
                separatorTV.setTextColor(ContextCompat.getColor(context, R.color.light_light_grey_color));
            }
        }
    }
}
