/*
 * Lists VtmInfo entries in a RecyclerView; each row shows the company name, a background marking
 * selection and a logo fetched by Glide. Binding shows a progress bar and hides the logo, and the
 * Glide listener created for each load reverses that on success or failure, with the launcher
 * drawable as the fallback image.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import adapters.BaseAdapter;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.obsavan.view.view.EllipsizedTextView;

import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.load.DataSource;

public class VtmAdapter extends BaseAdapter {

	/**
	 * Pixel size of the square logo, used as Glide's override; read from the application resources
	 * when each adapter is created.
	 */
	private final int iconSize = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.company_icon_sie);
	private List<VtmInfo> vtms;
	private final Context context;

	public VtmAdapter() {
		vtms = new ArrayList<>();
		// Glide.with on the application context ties the logo loads to the application lifecycle
		// rather than to a screen.
		context = ObsavanApplication.instance();
	}

	@Override
	public int getItemCount() {
		// A null list passed to setVtms counts as empty.
		return vtms != null ? vtms.size() : 0;
	}

	public void bindVtmHolder(VtmViewHolder holder, int position) {
		holder.bindVtm(vtms.get(position), position);

	}

	@Override
	public VtmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View inflatedView = inflater.inflate(R.layout.list_item_vtm, parent, false);
		return new VtmViewHolder(inflatedView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindVtmHolder((VtmViewHolder) holder, position);
	}

	public void setVtms(List<VtmInfo> vtms) {
		// Stored by reference, not copied, and the whole list is redrawn.
		this.vtms = vtms;
		this.notifyDataSetChanged();
	}

	public class VtmViewHolder extends RecyclerView.ViewHolder {
		private final ViewGroup container;
		private final EllipsizedTextView nameView;
		private final ImageView logoView;
		private final ProgressBar loadingBar;

		public VtmViewHolder(View itemView) {
			super(itemView);
			container = itemView.findViewById(R.id.item_vtm_view);
			nameView = itemView.findViewById(R.id.item_vtm_name);
			// Company names wrap to at most three lines.
			nameView.setMaxLines(3);

			logoView = itemView.findViewById(R.id.item_vtm_logo);
			loadingBar = itemView.findViewById(R.id.vtm_icon_load_wait_bar);
		}

		public void bindVtm(VtmInfo vtmItem, int position) {
			nameView.setText(vtmItem.getCompanyName());
			updateSelectionBackground(vtmItem);
			// The bar is shown and the logo hidden before the load, so the listener can swap them
			// when Glide finishes.
			loadingBar.setVisibility(View.VISIBLE);
			logoView.setVisibility(View.INVISIBLE);
			loadVtmIcon(vtmItem);

			onItemClick(container, position);
		}

		private void updateSelectionBackground(VtmInfo vtmItem) {
			if (vtmItem.isSelected()) {
				container.setBackgroundResource(R.drawable.large_rounded_border_background_selected);
			} else {
				container.setBackgroundResource(R.drawable.large_rounded_border_background_unselected);
			}
		}

		/**
		 * A non-empty icon path is loaded from that path, with the launcher drawable as the error
		 * image; otherwise the launcher drawable itself is loaded. Both skip the disk cache, so
		 * each bind fetches or decodes the image again unless Glide's memory cache holds it, and
		 * both fade in over 250 ms.
		 */
		private void loadVtmIcon(VtmInfo vtmItem) {
			if (vtmItem.getIconsPath() != null && !vtmItem.getIconsPath().isEmpty()) {
				Glide
						.with(context)
						.load(vtmItem.getIconsPath())
						.override(iconSize, iconSize)
						.listener((RequestListener<Drawable>) createGlideListener())
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.fitCenter()
						.error(R.drawable.ic_launcher)
						.transition(DrawableTransitionOptions.withCrossFade(250))
						.into(logoView);
			} else {
				Glide
						.with(context)
						.load(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
						.override(iconSize, iconSize)
						.listener((RequestListener<Drawable>) createGlideListener())
						.diskCacheStrategy(DiskCacheStrategy.NONE)
						.fitCenter()
						.transition(DrawableTransitionOptions.withCrossFade(250))
						.into(logoView);
			}
		}

		/**
		 * The raw listener is cast to RequestListener<Drawable> where it is used. Both callbacks
		 * return false, so Glide still delivers the result or error drawable to logoView itself;
		 * on failure the launcher image is also set directly.
		 */
		private RequestListener createGlideListener() {
			return new RequestListener() {
				@Override
				public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
					loadingBar.setVisibility(View.GONE);
					logoView.setVisibility(View.VISIBLE);
					logoView.setImageResource(R.drawable.ic_launcher);
					return false;
				}

				@Override
				public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
					return handleResource((Drawable) resource, model, target, dataSource, isFirstResource);
				}

				// Exceptions from the visibility changes are logged instead of reaching Glide.
				public boolean handleResource(Drawable resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
					try {
						loadingBar.setVisibility(View.GONE);
						logoView.setVisibility(View.VISIBLE);
					} catch (Exception ex) {
						ErrorLogger.getInstance().logException(ex);
					}
					return false;
				}
			};
		}
	}
}
