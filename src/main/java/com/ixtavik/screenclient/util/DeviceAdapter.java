/*
 * RecyclerView adapter over the receiver list: each row shows name and address; a tap reports
 * the row's position to the listener.
 */
package com.ixtavik.screenclient.util;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtavik.screenclient.R;
import com.ixtavik.screenclient.model.DeviceBean;

import java.util.List;

/**
 * Keeps the caller's list itself rather than a copy, so rows change only after the caller changes
 * that list and notifies the adapter.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.Holder> {
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<DeviceBean> list;
    private OnItemClickListener listener;

    public DeviceAdapter(List<DeviceBean> list) {
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        final Holder h = new Holder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false));
        // One listener per holder, set at creation. The position is read at tap time, so it stays
        // right after rows move. A listener must be set before the first tap, because it is called
        // unconditionally.
        h.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(v, h.getAdapterPosition());
            }
        });
        return h;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Only the name and address are shown; port and needPass are kept for the caller to read
        // from the list at the tapped position.
        DeviceBean d = list.get(position);
        holder.name.setText(d.getName());
        holder.ip.setText(d.getIp());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView ip;

        Holder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.item_name);
            ip = itemView.findViewById(R.id.item_ip);
        }
    }
}
