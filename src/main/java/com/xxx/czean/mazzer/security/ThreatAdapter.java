package com.xxx.czean.mazzer.security;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxx.czean.mazzer.R;

import java.util.List;

/**
 *  Adapter
 */
public class ThreatAdapter extends RecyclerView.Adapter {

    public interface OnThreatClickListener {
        void onThreatSelected(int position);
    }
    
    private OnThreatClickListener clickListener;
    private List<ThreatInfo> threats;
    
    public synchronized List<ThreatInfo> getThreats() {
        return threats;
    }
    
    public synchronized void setThreats(List<ThreatInfo> threats) {
        this.threats = threats;
    }
    
    public void setOnThreatClickListener(OnThreatClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThreatViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.layout_threat_item, parent,
                false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ThreatInfo threatInfo = getThreats().get(position);
        final ThreatViewHolder holder = (ThreatViewHolder) viewHolder;
        holder.iconView.setImageDrawable(threatInfo.getIcon());
        holder.titleView.setText(threatInfo.getTitle());
        holder.descView.setText(threatInfo.getDescription());
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onThreatSelected(holder.getAdapterPosition());
                }
            }
        };
        holder.actionButton.setOnClickListener(listener);
    }

    @Override
    public int getItemCount() {
        final List<ThreatInfo> threats = getThreats();
        return threats == null ? 0 : threats.size();
    }
    
    private static class ThreatViewHolder extends RecyclerView.ViewHolder {
        
        private ImageView iconView;
        private TextView titleView;
        private TextView descView;
        private Button actionButton;
        
        public ThreatViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.flagIV);
            titleView = itemView.findViewById(R.id.titleTV);
            descView = itemView.findViewById(R.id.descTV);
            actionButton = itemView.findViewById(R.id.actionBtn);
        }
    }
}
