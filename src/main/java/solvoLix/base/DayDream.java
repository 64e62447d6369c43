/*
 * Shows a screensaver in which 22 flower views fall over a background picture taken from the
 * assets whose names start with "cr". onDreamingStarted binds the views and builds the shared
 * image list if needed. After a 500 ms wait it reads the screen size and starts a main-thread loop
 * that moves the flowers every 10 ms. Flowers with a negative left margin sit idle off-screen
 * until a random draw drops them again.
 */
package solvoLix.base;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.service.dreams.DreamService;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DayDream extends DreamService {
	private ImageView backgroundViewImg;
	private int height, width;
	private View[] flowers = new View[22];
	final Handler handler = new Handler();
	/** Set from onDreamingStarted to onDreamingStopped; the loop reposts itself only meanwhile. */
	private boolean dreaming;
	final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			for (int i = 0; i < flowers.length; i++) {
				int randomLeft = (int) (Math.random() * width);
				RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) flowers[i]
						.getLayoutParams();
				// Each idle flower has a 1 in 500 chance per tick to start. A random x below 10
				// gives a negative margin, so that flower stays idle and tries again later.
				if (layoutParam.leftMargin <= 0
						&& ((int) (Math.random() * 500)) == 0) {
					layoutParam.leftMargin = randomLeft - 10;
					RotateAnimation rotaionAnimation = new RotateAnimation(0f,
							360f, flowers[i].getWidth() / 2,
							flowers[i].getHeight() / 2);
					// Flower 0 spins once in 3000 ms; flower 21 spins once in 34500 ms after a
					// 2100 ms offset.
					rotaionAnimation.setDuration(i * 1500 + 3000);
					rotaionAnimation.setStartOffset(i * 100);
					flowers[i].startAnimation(rotaionAnimation);
				}

				if (layoutParam.leftMargin >= 0) {
					// Integer division by 11 makes flowers 0 to 10 fall 2 pixels per tick and
					// flowers 11 to 21 fall 1 pixel.
					layoutParam.topMargin += (2 - (i / (flowers.length / 2)));
					if (layoutParam.topMargin > height + 50) {
						// Once a flower is 50 pixels past the bottom, it is parked at -50, -50,
						// which makes it idle again.
						layoutParam.topMargin = -50;
						layoutParam.leftMargin = -50;
						// Only flower 6's reset swaps the background, so the picture changes once
						// per fall of that flower.
						if (i == 6) {
							try {
								InputStream background = new BufferedInputStream(
										getResources()
												.getAssets()
												.open(TempleActivity.imgArr[(int) (Math
														.random() * TempleActivity.imgArr.length)]));
								backgroundViewImg
										.setImageDrawable(Drawable
												.createFromStream(background, null));
								background.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				flowers[i].setLayoutParams(layoutParam);
			}
			// Reposts itself only while dreaming, so a first run that comes after the stop ends here.
			if (dreaming)
				handler.postDelayed(this, 10);
		}
	};

	@Override
	public void onDreamingStarted() {
		super.onDreamingStarted();
		dreaming = true;

		setContentView(R.layout.day_dream);

		flowers[0] = findViewById(R.id.f1ViewImg);
		flowers[1] = findViewById(R.id.f2ViewImg);
		flowers[2] = findViewById(R.id.f3ViewImg);
		flowers[3] = findViewById(R.id.f4ViewImg);
		flowers[4] = findViewById(R.id.f5ViewImg);
		flowers[5] = findViewById(R.id.f6ViewImg);
		flowers[6] = findViewById(R.id.f7ViewImg);
		flowers[7] = findViewById(R.id.f8ViewImg);
		flowers[8] = findViewById(R.id.f9ViewImg);
		flowers[9] = findViewById(R.id.f10ViewImg);
		flowers[10] = findViewById(R.id.f11ViewImg);
		flowers[11] = findViewById(R.id.f12ViewImg);
		flowers[12] = findViewById(R.id.f13ViewImg);
		flowers[13] = findViewById(R.id.f14ViewImg);
		flowers[14] = findViewById(R.id.f15ViewImg);
		flowers[15] = findViewById(R.id.f16ViewImg);
		flowers[16] = findViewById(R.id.f17ViewImg);
		flowers[17] = findViewById(R.id.f18ViewImg);
		flowers[18] = findViewById(R.id.f19ViewImg);
		flowers[19] = findViewById(R.id.f20ViewImg);
		flowers[20] = findViewById(R.id.f21ViewImg);
		flowers[21] = findViewById(R.id.f22ViewImg);

		backgroundViewImg = findViewById(R.id.backgroundViewImg);

		try {
			// The filtered list is kept in a static field shared with TempleActivity and is built
			// only while that field is null.
			if (TempleActivity.imgArr == null) {
				TempleActivity.imgArr = getResources().getAssets().list("");
				ArrayList<String> data = new ArrayList<String>();
				for (int i = 0; i < TempleActivity.imgArr.length; i++) {
					if (TempleActivity.imgArr[i].startsWith("cr"))
						data.add(TempleActivity.imgArr[i]);
				}
				TempleActivity.imgArr = data.toArray(new String[data.size()]);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			InputStream background = new BufferedInputStream(getResources().getAssets()
					.open(TempleActivity.imgArr[0]));
			backgroundViewImg.setImageDrawable(Drawable.createFromStream(
					background, null));
			background.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Wait for the layout to be measured before starting the animation loop
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
					height = flowers[0].getRootView().getHeight();
					width = flowers[0].getRootView().getWidth();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				handler.post(runnable);
			}
		}).start();
	}

	@Override
	public void onDreamingStopped() {
		super.onDreamingStopped();
		dreaming = false;
		// Also removes a pending run, so no tick happens after the dream ends.
		handler.removeCallbacks(runnable);
	}
}
