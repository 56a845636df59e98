package net.prinono.redbutton.service.scheduler.images;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import net.prinono.redbutton.R;
import net.prinono.redbutton.config.RedButtonConfig;
import net.prinono.redbutton.data.scheduler.Schedule;
import net.prinono.redbutton.service.handlers.AbstractSchedulerResponder;
import net.prinono.redbutton.service.scheduler.SchedulerService;

/**
 * Loads promotion images into views through SchedulerService, which answers from ImageCache or
 * asks the scheduler. Grid cells are recycled, so an image is only set on a view that still shows
 * the promotion it was asked for.
 */
public class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    private final Context context;

    ImageLoader(Context context) {
        this.context = context;
    }

    /**
     * Shows the placeholder, then the promotion's image once it arrives. Call on the UI thread.
     */
    public void loadImage(final String promotionName, final ImageView view, int placeholderResId) {
        view.setImageResource(placeholderResId);
        // The view's own tag is the grid's ViewHolder, so the promotion goes under a key of ours.
        view.setTag(R.id.image_loader_promotion, promotionName);

        Intent intent = new Intent(context, SchedulerService.class);
        intent.setAction(SchedulerService.ACTION_GET_IMAGE);
        intent.putExtra(SchedulerService.EXTRA_CHANNEL, RedButtonConfig.getInstance().getChannel());
        intent.putExtra(SchedulerService.EXTRA_PROMOTION, promotionName);
        intent.putExtra(SchedulerService.EXTRA_CALLBACK, new AbstractSchedulerResponder(new Handler()) {
            @Override
            public void onImageResult(String promotion, Bitmap bitmap) {
                if (promotion != null && promotion.equals(view.getTag(R.id.image_loader_promotion)))
                    view.setImageBitmap(bitmap);
            }

            @Override
            public void onScheduleResult(Schedule result) {
            }

            @Override
            public void onServerError(String errorMessage) {
                Log.e(TAG, "Server error loading " + promotionName + ": " + errorMessage);
            }

            @Override
            public void onConnectionError(String errorMessage) {
                Log.e(TAG, "Connection error loading " + promotionName + ": " + errorMessage);
            }

            @Override
            public void onChannelError(String errorMessage) {
                Log.e(TAG, "Channel error loading " + promotionName + ": " + errorMessage);
            }

            @Override
            public void onReservationError(String errorMessage) {
                Log.e(TAG, "Reservation error loading " + promotionName + ": " + errorMessage);
            }

            @Override
            public void onVersionError(String errorMessage) {
                Log.e(TAG, "Version error loading " + promotionName + ": " + errorMessage);
            }

            @Override
            public void onOtherError(String errorMessage) {
                Log.e(TAG, "Error loading " + promotionName + ": " + errorMessage);
            }
        });
        context.startService(intent);
    }
}
