/*
 * Feeds a RecyclerView from one flat list that mixes room rows and section-header rows; an entry
 * with no band is shown as a header. setItems clears the list, can put a room built from the
 * current user's profile in front, and then calls addAll. addAll drops entries without a band and
 * inserts up to three headers (my profile, admin, member), each placed before the first room it
 * matches. In publication mode a click stores selectionIndex and redraws every row, so only the
 * chosen avatar shows the selected ring. Otherwise clicks and long clicks go to callbacks along
 * with the tapped item.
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

import quamelor.App;
import quamelor.R;
import quamelor.interfaces.LoadableListViewInterface;
import quamelor.models.RoomsAdapterItem;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Room;
import quamelor.utils.Callback;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.Dumper;
import quamelor.utils.helpers.Tracer;

public class BandAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements LoadableListViewInterface {

    private static final int EMPTY_SECTION_COUNT = 2;

    /**
     * getItemViewType returns TYPE_ROOM only for a non-null entry whose getBand() is non-null.
     * Every other entry, including a null one, gets TYPE_SEPARATOR.
     */
    private static final int TYPE_ROOM = 0;
    private static final int TYPE_SEPARATOR = 1;

    private FragmentActivity context;
    private Fragment fragment;

    /**
     * Publication mode changes several things: larger avatars with a ring, selection tracking, no
     * long clicks, no dividers and lighter separator text.
     */
    private boolean isForPublicationFragment;
    /**
     * Adapter position of the row last clicked in publication mode, or -1 until a row is clicked.
     * Header rows count toward this position.
     */
    private int selectionIndex = -1;

    private ArrayList<RoomsAdapterItem> items = new ArrayList<RoomsAdapterItem>();

    public BandAdapter(Fragment fragment, boolean isForPublicationFragment) {
        this.fragment = fragment;
        context = fragment.getActivity();
        this.isForPublicationFragment = isForPublicationFragment;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

    /**
     * Valid only after a row has been selected. While selectionIndex is still -1, items.get throws
     * IndexOutOfBoundsException.
     */
    public RoomsAdapterItem getSelectedBand() {
        return items.get(selectionIndex);
    }

    // region Inheritance
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == TYPE_ROOM) {
            View view = LayoutInflater
                    .from(context)
                    .inflate(R.layout.item_liked, viewGroup, false);
            viewHolder = new RoomViewHolder(view, context);
        } else if (viewType == TYPE_SEPARATOR) {
            View view = LayoutInflater
                    .from(context)
                    .inflate(R.layout.item_rooms_separator, viewGroup, false);
            viewHolder = new SeparatorViewHolder(view);
        } else {
            // A view type other than the two above means this method and getItemViewType disagree,
            // so it fails immediately.
            String exceptionMessage = "there is no type that matches the type " + viewType
                    + " + make sure your using types correctly";
            throw new RuntimeException(exceptionMessage);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // getItemViewType reads the same entry to choose the holder type, so a RoomViewHolder
        // normally receives an item that has a band. The null checks only guard against null
        // entries.
        RoomsAdapterItem item = items.get(position);

        if (viewHolder instanceof RoomViewHolder) {
            RoomViewHolder roomViewHolder = (RoomViewHolder) viewHolder;
            Room band = null;
            if (item != null) {
                band = item.getBand();
            }
            // isBottom is true only for the final row, which hides that row's divider. The
            // position is passed along for click handling and for the selection highlight.
            roomViewHolder.setData(band, position == getItemCount() - 1, position);
        } else if (viewHolder instanceof SeparatorViewHolder) {
            SeparatorViewHolder separatorViewHolder = (SeparatorViewHolder) viewHolder;
            String sectionName = null;
            if (item != null) {
                sectionName = item.getSectionName(fragment, isForPublicationFragment);
            }
            separatorViewHolder.separatorTV.setText(sectionName);
        }
    }

    @Override
    public int getItemViewType(int position) {
        RoomsAdapterItem item = items.get(position);
        if (item != null && item.getBand() != null) {
            return TYPE_ROOM;
        } else {
            return TYPE_SEPARATOR;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
    // endregion

    public void setItems(ArrayList<RoomsAdapterItem> items, boolean isAlwaysShowMyProfile) {
        Tracer.print(Dumper.dump(items));

        removeAll();
        BaseServerUser currentUser = App.get().getCurrentUser();

        // The parameter shadows the field, so the profile room goes to index 0 of the caller's
        // list. It copies the current user's avatar, full name and nick, and it is flagged so that
        // addAll puts the MY_PROFILE header above it.
        if (isAlwaysShowMyProfile) {
            Room myProfileFakeRoom = new Room();
            myProfileFakeRoom.setAvatar(currentUser.getAvatar());
            myProfileFakeRoom.setFullName(currentUser.getFullName());
            myProfileFakeRoom.setNick(currentUser.getNick());

            RoomsAdapterItem myProfileAdapterItem = new RoomsAdapterItem(myProfileFakeRoom);
            myProfileAdapterItem.setMyProfileRoom(true);

            items.add(0, myProfileAdapterItem);
        }

        // The field was emptied by removeAll above, so after this call the adapter holds exactly
        // the caller's list plus the inserted headers.
        addAll(items);
    }

    // region LoadableListViewInterface
    @Override
    public void addAll(Collection collection) {
        Tracer.print(Dumper.dump(collection));
        // New entries are appended after whatever is already in the list. The passes below then
        // scan the whole list, not only the new part.
        items.addAll(collection);

        // remove empty items
        Iterator<RoomsAdapterItem> it = items.iterator();
        while (it.hasNext()) {
            RoomsAdapterItem item = it.next();
            if (item.getBand() == null) {
                it.remove();
            }
        }

        int index;

        // Each header pass rescans from index 0 and stops at its first match, inserting one header
        // directly before it. Example: [me, adminA, memberB], where me has no admin or member
        // role, becomes [MY_PROFILE, me, ADMIN, adminA, MEMBER, memberB].
        for (index = 0; index < items.size(); index++) {
            RoomsAdapterItem item = items.get(index);
            if (item.isMyProfileRoom() == true) {
                RoomsAdapterItem separator = new RoomsAdapterItem(RoomsAdapterItem.RoomsAdapterSectionType.MY_PROFILE);
                items.add(index, separator);
                break;
            }
        }

        // add admin sections
        for (index = 0; index < items.size(); index++) {
            RoomsAdapterItem item = items.get(index);
            // Rooms are never reordered, so each header lands above the first room with that role
            // wherever it sits. Admin and member rooms must already arrive grouped to form clean
            // sections.
            if (item.getBand() != null && TextUtils.equals(item.getBand().getRole(), "admin")) {
                RoomsAdapterItem adminSection = new RoomsAdapterItem(RoomsAdapterItem.RoomsAdapterSectionType.ADMIN_OF_BANDS);
                items.add(index, adminSection);
                break;
            }
        }

        // add member sections
        for (index = 0; index < items.size(); index++) {
            RoomsAdapterItem item = items.get(index);
            if (item.getBand() != null &&
                    TextUtils.equals(item.getBand().getRole(), "member")) {
                RoomsAdapterItem memberSection = new RoomsAdapterItem(RoomsAdapterItem.RoomsAdapterSectionType.MEMBER_OF_BANDS);
                items.add(index, memberSection);
                break;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void addAllToTop(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeAll() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Removes only the first room with this id. Breaking right after items.remove keeps the
     * for-each iterator from advancing over a list it did not change, which would throw
     * ConcurrentModificationException. Headers stay in place.
     */
    public void remove(String bandId) {
        for (RoomsAdapterItem item : items) {
            if (item.getBand() != null && TextUtils.equals(item.getBand().getId(), bandId)) {
                items.remove(item);
                notifyDataSetChanged();
                break;
            }
        }
    }
    // endregion

    // region Callback
    private Callback<RoomsAdapterItem> mCallback;
    private Callback<RoomsAdapterItem> mLongClickCallback;

    /**
     * Hands the publication-mode selection to the click callback, read back through
     * getSelectedBand.
     */
    private void onItemSelected() {
        if (mCallback != null) {
            mCallback.call(getSelectedBand());
        }
    }

    public void setOnItemClickCallback(Callback<RoomsAdapterItem> callback) {
        mCallback = callback;
    }

    public void setOnItemLongClickCallback(Callback<RoomsAdapterItem> callback) {
        mLongClickCallback = callback;
    }
    //endregion

    class RoomViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout itemLikedLL, dividerLL;
        public ImageView profilePhotoIV;
        public TextView nickTV;

        public ImageSize targetSize;
        public FragmentActivity context;

        public RoomViewHolder(View v, FragmentActivity context) {
            super(v);
            this.context = context;
            profilePhotoIV = (ImageView) v.findViewById(R.id.profilePhotoIV);
            nickTV = (TextView) v.findViewById(R.id.nickTV);
            TextView nameTV = (TextView) v.findViewById(R.id.nameTV);
            TextView followTV = (TextView) v.findViewById(R.id.followTV);
            itemLikedLL = (LinearLayout) v.findViewById(R.id.itemLikedLL);
            dividerLL = (LinearLayout) v.findViewById(R.id.dividerLL);

            // Avatar edge in pixels. In publication mode it grows by four ring widths, and the
            // ImageView's layout params are resized to match. Example: a 40 px photo with a 2 px
            // ring gives 48x48.
            int size = context.getResources().getDimensionPixelSize(R.dimen.small_profile_photo_height);

            if (isForPublicationFragment) {
                // we should show round image with ring for this case
                int photoSize = context.getResources().getDimensionPixelSize(R.dimen.ring_size_around_profile_image);
                size += photoSize * 4;

                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) profilePhotoIV.getLayoutParams();
                params.height = size;
                params.width = size;
            }

            // Square decode size for the image loader, matching the final avatar edge.
            targetSize = new ImageSize(size, size);
            // These rows show only the avatar and the nick, so the name and follow views are
            // hidden.
            nameTV.setVisibility(View.GONE);
            followTV.setVisibility(View.GONE);
        }

        public void setData(Room room, boolean isBottom, final int position) {
            String imageUrl = null;
            String nick = "";

            // A null room leaves a null image URL and an empty nick. Otherwise the nick is shown
            // with a leading @.
            if (room != null) {
                imageUrl = room.getAvatarThumbOrImageUrl();

                if (TextUtils.isEmpty(nick)) {
                    nick = "@" + room.getNick();
                }
            }

            // Clears the recycled view's old bitmap before the new image arrives. NonViewAware
            // decodes against targetSize with crop scaling rather than against the ImageView's
            // current bounds.
            profilePhotoIV.setImageBitmap(null);
            ImageAware imageAware = new NonViewAware(targetSize, ViewScaleType.CROP);

            // In publication mode, only the row whose position equals selectionIndex gets the
            // selected ring style.
            if (isForPublicationFragment) {
                GraphicsUtils.getRoundedImageWithWhiteAndCyanRingIsSelected(context, imageUrl,
                        profilePhotoIV, imageAware, position == selectionIndex);
            } else {
                GraphicsUtils.displayRoundedImage(context, imageUrl, profilePhotoIV, imageAware);
            }

            nickTV.setText(nick);

            // The listener captures the position at bind time. notifyDataSetChanged rebinds every
            // row, which refreshes that captured value.
            itemLikedLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isForPublicationFragment) {
                        // notifyDataSetChanged redraws all rows, so the previous ring clears and
                        // this row is highlighted. onItemSelected then reports the item at the new
                        // index.
                        selectionIndex = position;
                        notifyDataSetChanged();
                        onItemSelected();
                    } else if (mCallback != null) {
                        mCallback.call(items.get(position));
                    }
                }
            });

            // Long clicks are wired only outside publication mode, and only when a callback exists
            // at bind time. Returning true consumes the press, so no click follows it.
            if (!isForPublicationFragment && mLongClickCallback != null) {
                itemLikedLL.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!isForPublicationFragment && mLongClickCallback != null) {
                            mLongClickCallback.call(items.get(position));
                        }
                        return true;
                    }
                });
            }

            // Dividers appear only between rows of the normal list. The last row and every
            // publication row have none.
            if (isForPublicationFragment || isBottom) {
                dividerLL.setVisibility(View.GONE);
            } else {
                dividerLL.setVisibility(View.VISIBLE);
            }
        }
    }

    class SeparatorViewHolder extends RecyclerView.ViewHolder {

        public TextView separatorTV;

        public SeparatorViewHolder(View v) {
            super(v);
            separatorTV = (TextView) v.findViewById(R.id.separatorTV);
            // In publication mode, header text uses a lighter grey.
            if (isForPublicationFragment) {
                separatorTV.setTextColor(ContextCompat
                        .getColor(context, R.color.light_light_grey_color));
            }
        }
    }
}
