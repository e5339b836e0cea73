/*
 * An ImageView that shows an ImageSource. It fetches http, https, file and asset URIs through the
 * Fresco pipeline, and resolves anything else as a named drawable in the app package. For fetched
 * images it requests a decoded image directly, keeping the DataSource, and also sets a Drawee
 * controller on a DraweeHolder. When the controller reports the final image, onFinalImageSet takes
 * the bitmap from the kept DataSource and sets it on the view. The DataSource is closed after a
 * result, on failure, or when a newer load replaces it.
 */
package com.renmevan.libcitifyd.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;

import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.react.views.imagehelper.ImageSource;

import javax.annotation.Nullable;

public class SimpleReactImageView extends AppCompatImageView {

  /**
   * Shared by load and both listener callbacks; replaced on each remote load.
   */
  private DataSource<CloseableReference<CloseableImage>> dataSource;
  private ImageSource mSource;
  private BaseControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
    @Override
    public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
      super.onFinalImageSet(id, imageInfo, animatable);
      SimpleReactImageView.this.onFinalImageSet(id, imageInfo, animatable);
    }

    @Override
    public void onFailure(String id, Throwable throwable) {
      super.onFailure(id, throwable);
      // On failure the fetch is closed and the view keeps whatever image it already had.
      dataSource.close();
    }
  };

  private DraweeHolder<?> draweeHolder;

  public SimpleReactImageView(Context context) {
    super(context);
    // The hierarchy fits the image centred with no fade. The holder is attached here at once, not
    // tied to the view's window attach state.
    draweeHolder = DraweeHolder.create(createDraweeHierarchy(), context);
    draweeHolder.onAttach();
  }

  private GenericDraweeHierarchy createDraweeHierarchy() {
    return new GenericDraweeHierarchyBuilder(getResources())
      .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
      .setFadeDuration(0)
      .build();
  }

  /**
   * Every call reloads, even when the source is unchanged.
   */
  public void setSource(ImageSource source) {
    mSource = source;
    load();
  }

  void load() {
    String url = mSource.getUri().toString();

    // The prefix test is case-sensitive, so an upper-case scheme takes the drawable branch.
    boolean isRemote = (
      url.startsWith("http://") ||
        url.startsWith("https://") ||
        url.startsWith("file://") ||
        url.startsWith("asset://"));

    if (isRemote) {
      ImageRequest request = ImageRequestBuilder.newBuilderWithSource(
        mSource.getUri()).build();

      // A previous load, still running or failed, is closed before this one takes its place.
      if (this.dataSource != null) {
        this.dataSource.close();
      }
      this.dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, this);

      PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
        .setImageRequest(request);

      AbstractDraweeController controller = controllerBuilder
        .setControllerListener(controllerListener)
        .setOldController(draweeHolder.getController())
        .build();

      draweeHolder.setController(controller);
    } else {
      // getIdentifier returns 0 when no drawable has that name. The name is the source as given:
      // its URI is a res: URI that ImageSource made from it.
      int drawableId = getResources().getIdentifier(
        mSource.getSource(), "drawable", getContext().getPackageName());
      this.setImageResource(drawableId);
    }

  }

  /**
   * Only static bitmaps are shown; other image kinds leave the view unchanged. If the DataSource
   * has no result yet, getResult gives null and nothing is set. The finally block closes the
   * source and the reference on every path.
   */
  void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
    CloseableReference<CloseableImage> imageReference = null;
    try {
      imageReference = dataSource.getResult();
      if (imageReference != null) {
        CloseableImage closeableImage = imageReference.get();
        if (closeableImage != null && closeableImage instanceof CloseableStaticBitmap) {
          CloseableStaticBitmap closeableStaticBitmap = (CloseableStaticBitmap) closeableImage;
          Bitmap bitmap = closeableStaticBitmap.getUnderlyingBitmap();
          setImageBitmap(bitmap);
        }
      }
    } finally {
      dataSource.close();
      if (imageReference != null) {
        CloseableReference.closeSafely(imageReference);
      }
    }
  }
}
