package com.pridazo.pointfree;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The gallery's grid: one cell a project, its image decoded small and its name. Rows come from
 * the query cursors that GalleryActivity defines and renews.
 */
public class ImageLoaderAdapter extends BaseAdapter {

	private static final int CELL_SIZE = 128;

	private Context context;

	public ImageLoaderAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return ProjectDB.getInstance(context).getCountTable();
	}

	@Override
	public Object getItem(int position) {
		return ProjectDB.getInstance(context).getByPosition(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		if (cell == null) {
			cell = LayoutInflater.from(context).inflate(R.layout.gallery_item, parent, false);
		}
		Project project = ProjectDB.getInstance(context).getByPosition(position);
		Image image = ImageDB.getInstance(context).getByPosition(position);

		// The gallery's delete task may have removed the image row before the cursors are renewed.
		if (image != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(image.getUri(), options);
			options.inSampleSize = calculateInSampleSize(options, CELL_SIZE, CELL_SIZE);
			options.inJustDecodeBounds = false;
			((ImageView) cell.findViewById(R.id.gallery_image))
					.setImageBitmap(BitmapFactory.decodeFile(image.getUri(), options));
		}
		((TextView) cell.findViewById(R.id.gallery_name)).setText(project.getNameString());
		return cell;
	}

	/**
	 * The largest power of two that still decodes the image at least reqWidth wide and reqHeight
	 * high: a 4000x3000 image asked for 1000x750 gives 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		// Halving stops at one pixel, whatever was asked.
		while (halfHeight / inSampleSize >= Math.max(reqHeight, 1)
				&& halfWidth / inSampleSize >= Math.max(reqWidth, 1)) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
