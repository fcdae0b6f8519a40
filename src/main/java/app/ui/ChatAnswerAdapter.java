/*
 * Shows a list of strings as buttons in a RecyclerView. onCreateViewHolder inflates the chat
 * answer layout, and onBindViewHolder casts the holder and goes through bindStopTime to
 * ChatAnswerViewHolder.bind. That method sets the button text and passes the button and its
 * position to onItemClick.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;

import java.util.List;

import adapters.BaseAdapter;

public class ChatAnswerAdapter extends BaseAdapter {

    public List<String> items;

    public class ChatAnswerViewHolder extends RecyclerView.ViewHolder {
        public final Button button;

        public ChatAnswerViewHolder(View itemView) {
            super(itemView);
            // The inflated layout's root must itself be a Button, or this cast throws
            // ClassCastException.
            button = (Button) itemView;
        }

        public void bind(String string, int position) {
            button.setText(string);
            onItemClick(button, position);
        }
    }

    /**
     * Keeps the caller's list by reference, so later changes to it show on the next bind; a null
     * list gives a count of zero.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void bindStopTime(ChatAnswerViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    @Override
    public ChatAnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_answer, parent, false);
        return new ChatAnswerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStopTime((ChatAnswerViewHolder) holder, position);
    }
}
