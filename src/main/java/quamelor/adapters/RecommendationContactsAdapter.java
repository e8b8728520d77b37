/*
 * Shows a mixed contact list in a RecyclerView, where getItemViewType picks per item between a
 * server-user row, a phone-only row and a separator. User rows reuse LikedAdapter's row holder.
 * Tapping a phone-only row sends an SMS invitation through the activity's SMS manager and marks
 * the contact invited at once. checkSMSSent later sets that flag from the send result, and
 * updateFollowUI flips a matching user's following flag, each refreshing what changed. The list is
 * filled once in the constructor and its elements are changed in place afterwards.
 */
package quamelor.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.models.RecommendationContact;
import quamelor.models.SMSData;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Peer;
import quamelor.utils.helpers.AlertHelper;

public class RecommendationContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These constants are both what getItemViewType returns and what onCreateViewHolder switches
     * on, so the two must stay in step.
     */
    private static final int TYPE_QUAMELOR_USER = 0;
    private static final int TYPE_SEPARATOR = 1;
    private static final int TYPE_NOT_SRERSY_USER = 2;

    private List<RecommendationContact> items = new ArrayList<>();
    private BaseActivity context;
    /**
     * Built once in the constructor from the current user's nick, or from an empty nick when there
     * is no current user.
     */
    private String smsInvitationText;

    public RecommendationContactsAdapter(BaseActivity context, List<RecommendationContact> items) {
        // Copies the elements into the adapter's own list, so later adds or removes on the
        // caller's list do not reach the adapter; a null list throws here.
        this.items.addAll(items);
        this.context = context;
        String nick = "";
        BaseServerUser user = context.getApp().getCurrentUser();
        if (user != null) {
            nick = user.getNick();
        }
        smsInvitationText = String.format(context.getString(R.string.text_of_invitation), nick);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_QUAMELOR_USER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_liked, parent, false);
            holder = new QuamelorUserViewHolder(view, context);
        } else if (viewType == TYPE_NOT_SRERSY_USER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_contact, parent, false);
            holder = new NotQuamelorUserViewHolder(view);
        } else if (viewType == TYPE_SEPARATOR) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_contact_separator, parent, false);
            holder = new SeparatorViewHolder(view);
        } else {
            // Any type outside the three constants fails at once instead of returning a null
            // holder.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }
        return holder;
    }

    /**
     * isUnFollow true means the user should end up not following. The flag changes only while it
     * still holds the old value (isFollowing equals isUnFollow). For example, isUnFollow false
     * with a user not yet followed sets following to true and refreshes, while an already followed
     * user is left alone. The loop stops at the first id match either way, and an empty id does
     * nothing.
     */
    public void updateFollowUI(final String userId, final boolean isUnFollow) {
        if (!TextUtils.isEmpty(userId)) {
            for (RecommendationContact item: items) {
                if (item != null) {
                    final BaseServerUser user = item.getUser();
                    if (user != null) {
                        if (TextUtils.equals(userId, user.getId())) {
                            if (user.isFollowing() == isUnFollow) {
                                user.setFollowing(!isUnFollow);
                                notifyDataSetChanged();
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, final int position) {
        final RecommendationContact item = items.get(position);

        if (recyclerViewHolder instanceof QuamelorUserViewHolder) {
            QuamelorUserViewHolder holder = (QuamelorUserViewHolder) recyclerViewHolder;
            Peer user = null;
            if (item != null) {
                user = item.getPeer();
            }
            // Binds the item's peer rather than its user, and passes whether this is the last row.
            holder.viewHolder.setData(user,
                    position == getItemCount() - 1,
                    Constants.Data.LikedFragmentTypes.RECOMMENDATIONS_TYPE);
        } else if (recyclerViewHolder instanceof NotQuamelorUserViewHolder) {
            NotQuamelorUserViewHolder holder = (NotQuamelorUserViewHolder) recyclerViewHolder;

            int type = getItemViewType(position);

            String name = "";
            String phone = "";
            boolean isInvite = false;
            if (type == TYPE_NOT_SRERSY_USER) {
                if (item != null) {
                    name = item.getName();
                    phone = item.getPhone();
                    isInvite = item.isInvite();
                }
                // Final copies let the click listener read this bind's values.
                final String phoneFinal = phone;
                final String nameFinal = name;
                final boolean isInviteFinal = isInvite;
                holder.itemLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Already invited contacts only get a toast. Otherwise the SMS is sent and
                        // the row is marked invited right away; checkSMSSent can clear that flag
                        // later if the send fails.
                        if (isInviteFinal) {
                            AlertHelper.toast(R.string.sms_invitation_already_sent);
                        } else {
                            SMSData smsData = new SMSData();
                            smsData.setPhone(phoneFinal);
                            smsData.setText(smsInvitationText);
                            smsData.setRecipient(nameFinal);
                            context.getAppSMSManager().sendSMS(smsData);
                            // item is non-null here, because a null item is typed as a separator
                            // and never reaches this holder.
                            item.setInvite(true);
                            notifyItemChanged(position);
                        }
                    }
                });
                holder.phoneTV.setText(phone);
            }
            holder.nickTV.setText(name);
            // INVISIBLE rather than GONE keeps the check icon's space, so the row layout does not
            // shift when the flag changes.
            if (isInvite) {
                holder.checkIV.setVisibility(View.VISIBLE);
            } else {
                holder.checkIV.setVisibility(View.INVISIBLE);
            }
            // The last row hides its divider.
            if (position == getItemCount() - 1) {
                holder.dividerLL.setVisibility(View.GONE);
            } else {
                holder.dividerLL.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates every item with the same phone, not just the first, so duplicate contacts sharing a
     * number all change. isOk false clears the invited flag set on tap.
     */
    public void checkSMSSent(SMSData data, boolean isOk) {
        if (data != null && !TextUtils.isEmpty(data.getPhone())) {
            for (int i = 0; i < items.size(); i++) {
                RecommendationContact item = items.get(i);
                if (item != null && TextUtils.equals(data.getPhone(), item.getPhone())) {
                    item.setInvite(isOk);
                    notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A user takes precedence over a phone. An item with both is a user row, one with only a
        // phone is a phone row, and a null item or one with neither is a separator.
        RecommendationContact c = items.get(position);
        if (c != null) {
            if (c.getUser() != null) {
                return TYPE_QUAMELOR_USER;
            } else if (!TextUtils.isEmpty(c.getPhone())) {
                return TYPE_NOT_SRERSY_USER;
            }
        }
        return TYPE_SEPARATOR;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    class QuamelorUserViewHolder extends RecyclerView.ViewHolder {

        /**
         * Delegates binding to LikedAdapter's user row holder so user rows share that row's layout
         * and behaviour.
         */
        private LikedAdapter.UserItemViewHolder viewHolder;

        public QuamelorUserViewHolder(View itemView, BaseActivity context) {
            super(itemView);
            viewHolder = new LikedAdapter.UserItemViewHolder(itemView, context, "");
        }
    }

    class NotQuamelorUserViewHolder extends RecyclerView.ViewHolder {

        private ImageView checkIV;
        private LinearLayout dividerLL;
        private LinearLayout itemLL;
        private TextView phoneTV;
        private TextView nickTV;

        public NotQuamelorUserViewHolder(View view) {
            super(view);
            checkIV = (ImageView) view.findViewById(R.id.checkIV);
            phoneTV = (TextView) view.findViewById(R.id.phoneTV);
            nickTV = (TextView) view.findViewById(R.id.nickTV);
            itemLL = (LinearLayout) view.findViewById(R.id.itemLL);
            dividerLL = (LinearLayout) view.findViewById(R.id.dividerLL);
        }
    }

    class SeparatorViewHolder extends RecyclerView.ViewHolder {

        public SeparatorViewHolder(View view) {
            super(view);
        }
    }
}
