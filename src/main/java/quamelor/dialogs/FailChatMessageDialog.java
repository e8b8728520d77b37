/*
 * Reports a chat message that failed to send and lets the user retry or delete it. The message
 * from setData decides the text shown. A post id replaces everything with the post-specific error;
 * otherwise any message text is appended after a colon. Retry clears the error mark through a
 * RemoveErrorFromChatMessageEvent keyed by the message's unique hash. It then resends through
 * ChatService, either as a post or as text with its local image url.
 */
package quamelor.dialogs;

import android.text.TextUtils;
import android.view.View;

import com.avast.android.dialogs.core.BaseDialogFragment;

import quamelor.R;
import quamelor.events.innerdata.DeleteChatMessageEvent;
import quamelor.events.innerdata.RemoveErrorFromChatMessageEvent;
import quamelor.models.ChatMessageToSend;
import quamelor.services.ChatService;

public class FailChatMessageDialog extends BaseDialog
{
	private ChatMessageToSend message;

	public void setData(final ChatMessageToSend message)
	{
		this.message = message;
	}

	@Override
	public BaseDialogFragment.Builder build(final BaseDialogFragment.Builder builder)
	{
		builder.setTitle(R.string.attention);

		String text = getString(R.string.has_error_occurred_when_sending_message);

		if (message != null && !TextUtils.isEmpty(message.getText()))
			text += ": " + message.getText();

		// This check runs after the append and replaces the whole string, so a message with both
		// text and a post id shows only the post error.
		if (message != null && !TextUtils.isEmpty(message.getPostId()))
			text = getString(R.string.has_error_occurred_when_sending_post);

		builder.setMessage(text);

		builder.setPositiveButton(R.string.repeat, new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				if (message != null)
				{
					getEventBus().post(new RemoveErrorFromChatMessageEvent(message.getUniqueHash()));
					
					// A post id decides the resend path, matching the text choice above.
					if (!TextUtils.isEmpty(message.getPostId()))
						ChatService.sendPost(getCtx(), message.getPostId(), message.getUserId(), message.getRoomId(), message.getUniqueHash());
					else
						ChatService.sendMessage(getCtx(), message.getText(), message.getImageLocalUrl(), message.getUserId(), message.getRoomId(), message.getUniqueHash());
				}

				cancel();
			}
		});

		builder.setNegativeButton(R.string.delete, new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The event carries the message object as stored, which is null if setData was
				// never called.
				getEventBus().post(new DeleteChatMessageEvent(message));
				
				cancel();
			}
		});

		return builder;
	}

	@Override
	public String getType()
	{
		return "FAIL_CHAT_MESSAGE_DIALOG";
	}
}
