/*
 * Binds rows of an attachments cursor to list item views, showing a thumbnail, a name and a size
 * for each attachment plus a remove handler on a container view. newView inflates the layout and
 * stores an AttachmentViewHolder as the view's tag. bindView reads that holder and the column
 * indexes cached by bindColumns, which must run again whenever the cursor changes. Thumbnails come
 * from MediaStore for media URIs, from decoding local files through loadThumbnail and its per-id
 * cache for other images, or from album art for audio. Any failure falls back to an icon chosen by
 * the MIME type's prefix.
 */
package com.pelvitec.Z7.app.email;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valrevio.Z7.R;
import com.pelvitec.Z7.common.contract.Attachments;
import com.pelvitec.Z7.shared.Z7Logger;

import java.util.HashMap;

public class AttachmentAdapter extends CursorAdapter implements ListAdapter {

	Context context;
	private int layoutId;
	private boolean showThumbnails;
	private LayoutInflater inflater;
	private int mimeTypeColumn;
	private int fileNameColumn;
	private int uriColumn;
	private int displayNameColumn;
	private int sizeColumn;
	private int estSizeColumn;
	private int idColumn;
	PositionCallback listener;
	/**
	 * Maps a row's _id, boxed as an Integer, to the scaled Bitmap made by generateThumbnail. Only
	 * non-null bitmaps are stored, so a failed decode is retried on the next bind.
	 */
	HashMap thumbnailCache;
	
    /**
     * Target box for file-decoded thumbnails; generateThumbnail divides the longer image side by
     * this to pick a sample size.
     */
    private final int thumbWidth = 96;
    private final int thumbHeight = 96;

	public AttachmentAdapter(Context context, Cursor ac, int layoutId,
			boolean showThumbnails) {
		super(context, ac);

		// The cursor must be non-null and carry every column bindColumns asks for, or construction
		// throws.
		initialize(context, ac, layoutId, showThumbnails);
	}

	@Override
	public void changeCursor(Cursor c) {
		super.changeCursor(c);

		// A null cursor keeps the old column indexes. A new non-null cursor is indexed again
		// because its column order may differ.
		if (c != null) {
			bindColumns(c);
		}
	}

	private void initialize(Context context, Cursor ac, int layoutId,
			boolean showThumbnails) {
		this.context = context;
		this.layoutId = layoutId;

		this.inflater = LayoutInflater.from(this.context);

		this.showThumbnails = showThumbnails;
		
		this.thumbnailCache = new HashMap();

		bindColumns(ac);
	}

	/**
	 * Caches the column positions used by bindView so they are not looked up per row;
	 * getColumnIndexOrThrow raises IllegalArgumentException if any of the seven columns is
	 * missing.
	 */
	private void bindColumns(Cursor c) {
		mimeTypeColumn = c.getColumnIndexOrThrow("mime_type");
		fileNameColumn = c.getColumnIndexOrThrow("file_name");
		uriColumn = c.getColumnIndexOrThrow("uri");
		sizeColumn = c.getColumnIndexOrThrow("size");
		estSizeColumn = c.getColumnIndexOrThrow("est_size");
		idColumn = c.getColumnIndexOrThrow("_id");
		displayNameColumn = c.getColumnIndexOrThrow("display_name");
	}

	public void setListener(PositionCallback listener) {
		this.listener = listener;
	}

	@Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The holder is set only by newView, so a view built elsewhere is rejected.
        AttachmentViewHolder vh = (AttachmentViewHolder)view.getTag();
        if (null == vh)
            throw new IllegalArgumentException(
                    "AttachmentAdapter.bindView called with view without holder");

        
        // Layouts without an attachment_icon view, or an adapter built with showThumbnails false,
        // skip all thumbnail work.
        if (vh.thumbnail != null && showThumbnails ) {

            // Starts true so that every path that fails to set an image, including a switch case
            // that finds nothing, ends with the type icon below.
            boolean replaceWithDefault = true;
            
            ContentResolver resolver = this.context.getContentResolver();
            
            AttachmentType type = parseAttachmentType(cursor
                    .getString(mimeTypeColumn));
            
            Bitmap bmp = null;
            long mediaId = -1;
            Uri uriImage = null;
            String uri = cursor.getString(uriColumn);
            if (!TextUtils.isEmpty(uri)) {
                uriImage = Uri.parse(uri);
                // A URI with no authority makes getAuthority return null and the call throw; the
                // catch leaves mediaId at -1 so the media branches are skipped. For a media URI
                // ending in /42, parseId gives 42.
                try {
                    if (uriImage.getAuthority().equalsIgnoreCase("media")) {
                        mediaId = ContentUris.parseId(uriImage);
                    }
                } catch (Exception e) {
                	
                }
            }
            
            try {
                                
                switch (type) {
                    case IMAGE:

                    	
                        // Media store entries use the system micro thumbnail; a null result keeps
                        // the default icon.
                        if( mediaId != -1) {

                        	bmp = MediaStore.Images.Thumbnails.getThumbnail(
                                    resolver, mediaId,
                                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
                             	
                             if (bmp != null) {
                                 vh.thumbnail.setImageBitmap(bmp);
                                 replaceWithDefault = false;
                             }
                        } else if (uriImage != null && 
                                ("file".equals(uriImage.getScheme()) || "content".equals(uriImage.getScheme()))) {
                                
                        	//Recreate bitmap
                        	bmp = loadThumbnail(uriImage.getPath(), cursor.getInt(idColumn));
                            
                            if(bmp == null) {
                            	replaceWithDefault = true;
                            }else {
                            	vh.thumbnail.setImageBitmap(bmp);
                            	replaceWithDefault = false;
                            }
                        }

                        break;

                    case VIDEO:

                    	// Video gets a thumbnail only from a media store id; file or content URIs
                    	// fall through to the video icon.
                    	if (mediaId != -1) {
                        
                    		bmp = MediaStore.Video.Thumbnails.getThumbnail(resolver,
                                                    mediaId,
                                                    MediaStore.Images.Thumbnails.MICRO_KIND,
                                                    null);
                        
                    		if(bmp != null) {
                    			vh.thumbnail.setImageBitmap(bmp);
                    			replaceWithDefault = false;
                    		}
                        } 
                        break;

                    case AUDIO:

                    	String[] columns = {MediaStore.Audio.AlbumColumns.ALBUM_ART};
                        
                    	Uri albumArt = null;
                    	
                        // The attachment URI itself is queried for an album art column. A provider
                        // that lacks it throws, which is logged and leaves the audio icon.
                        if( uriImage != null) {
                        	Cursor media = null;
                        	try {
                        		media = resolver.query(uriImage, columns, null, null, null);
                        		if(media != null && media.moveToFirst()) {
                        			albumArt = Uri.parse(media.getString(0));
                        		}
                        	} catch (Exception e) {
                        		Z7Logger.warning("AttachmentAdapter", "Failed retrieving album art for " + uriImage, e);
                        	} finally {
                        		if(media != null) {
                        			media.close();
                        		}
                        	}
                        }
                        
                    	if(albumArt != null) {
                        	vh.thumbnail.setImageURI(albumArt);
                        	replaceWithDefault = false;
                    	}

                        break;

                    default:
                        replaceWithDefault = true;
                        break;
                }
           } catch (Throwable tr) {
        	   // Anything thrown while decoding or querying, including Errors, is caught here so
        	   // one attachment cannot stop the row from binding.
        	   replaceWithDefault = true;
        	   Z7Logger.warning("AttachmentAdapter", "Failed to set Thumbnails " + uriImage, tr);
           }
           
           if(replaceWithDefault) {
        	   vh.thumbnail.setImageResource(iconForType(type));
           }
                        
        }

        String displayName = cursor.getString(displayNameColumn);
        String fileName = cursor.getString(fileNameColumn);

        // An empty display name falls back to the stored file name, which is also what the remove
        // listener receives.
        if (TextUtils.isEmpty(displayName)) {
            displayName = fileName;
        }
        
        if (vh.title != null) {
            vh.title.setText(displayName);
        }

        if (vh.subtitle != null) {
            String sizeString = null;
            long size = cursor.getLong(sizeColumn);
            // A size of zero or less is replaced by the estimated size; for example, size 0 and
            // est_size 2048 shows the estimate formatted by Formatter.
            if (size > 0) {
                sizeString = Formatter.formatFileSize(this.context, size);
            } else {
                size = cursor.getLong(estSizeColumn);
                sizeString = Formatter.formatFileSize(this.context, size);
            }

            vh.subtitle.setText(sizeString);
        }

        if (vh.container != null) {
            vh.container.setFocusable(true);
            // A new listener is made on each bind because recycled views move between rows; it
            // carries this row's _id and name.
            AttachmentRemoveListener listener = new AttachmentRemoveListener(this,
                    cursor.getInt(idColumn), displayName);
            vh.container.setOnClickListener(listener);
            view.setOnFocusChangeListener(new FocusRequestListener(this, vh.container));
        }
        
        vh.state = R.drawable.email_editor_attachment_bg_single;
        vh.typeIndex = R.drawable.email_editor_attachment_bg_top;
        vh.flags = R.drawable.email_editor_attachment_bg_middle;
        vh.iconRes = R.drawable.email_editor_attachment_bg_bottom;
    }

    /**
     * Returns the cached bitmap for the attachment id when present; otherwise it decodes the file
     * and caches a non-null result. The key is the row's _id, not the path, so two rows with one
     * file decode it twice.
     */
    private Bitmap loadThumbnail(String uri, int id)
    {
        Bitmap bitmap = null;
    	if (thumbnailCache.get(id) != null) {
    		Z7Logger.finest("AttachmentAdapter",
                    "Loading " + uri + " thumb from cache ...");
            // Load the thumbnail
            bitmap = (Bitmap) thumbnailCache.get(id);
    	} else {
    		bitmap = generateThumbnail(uri, thumbWidth, thumbHeight);
        	if (bitmap != null) {
        		thumbnailCache.put(id, bitmap);
        	}
    	}

    	return bitmap;
    }

    private Bitmap generateThumbnail(String uri, int width, int height)
    {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions. outWidth and outHeight stay -1 when the
        // file cannot be decoded, and the method then returns null.
        options.inJustDecodeBounds = true;
        Z7Logger.fine("AttachmentAdapter",
                "generateThumbnail: Loading the " + uri + " image size ...");
        BitmapFactory.decodeFile(uri, options);
        if(options.outHeight == -1 || options.outWidth == -1) {
            Z7Logger.severe("AttachmentAdapter", "generateThumbnail: Error loading the " + uri + " image size.");
            return null;
        }
        
        // The sample size divides the longer side by the target. A 1920x1080 image gives 1920/96 =
        // 20. A 50x40 image gives 0, which is clamped to 1 so the image is decoded at full size.
        if(options.outWidth > options.outHeight) {
            int sample = options.outWidth/width;
            options.inSampleSize = sample <= 0 ? 1:sample;
        } else {
            int sample = options.outHeight/height;
            options.inSampleSize = sample <=0 ? 1:sample;
        }
        
        // The second pass decodes pixels at the reduced size; an OutOfMemoryError is logged and
        // null is returned.
        options.inJustDecodeBounds = false;
        try
        {
            Z7Logger.fine("AttachmentAdapter",
                    "generateThumbnail: Loading the " + uri + " image thumbnail...");
            bitmap = BitmapFactory.decodeFile(uri, options);
        } catch(OutOfMemoryError e)
        {
            Z7Logger.severe("AttachmentAdapter",
                    "generateThumbnail: not enough memory for " + uri + "image and thumbnail woun't be created.");
        }
        
        return bitmap;
    }
    
	/**
	 * Looks up a row's MIME type by _id through the attachments provider and maps it the same way
	 * bindView does. It returns null when the query gives no cursor or no row. pos is placed
	 * directly into the selection as the _id value.
	 */
	AttachmentType queryAttachmentType(int pos) {

		String[] projection = new String[] { "mime_type" };

		Cursor c = context.getContentResolver().query(Attachments.attachmentsUri, projection,
						"_id = " + pos, null, null);

		if (null == c)
			return null;

		if (c.getCount() == 0) {
			c.close();
			return null;
		}

		c.moveToFirst();

		int columnIndex = c.getColumnIndexOrThrow("mime_type");
		AttachmentType attachmentType = parseAttachmentType(c
				.getString(columnIndex));

		c.close();

		return attachmentType;
	}

	private static AttachmentType parseAttachmentType(String mimeType) {
		AttachmentType attachmentType;

		// Matching is by case-insensitive prefix: image/JPEG gives IMAGE, application/pdf gives
		// OTHER, and so does a null or empty type.
		if (TextUtils.isEmpty(mimeType)) {
			attachmentType = AttachmentType.OTHER;
		} else {
			String type = mimeType.toLowerCase();
			if (type.startsWith("image")) {
				attachmentType = AttachmentType.IMAGE;
			} else if (type.startsWith("video")) {
				attachmentType = AttachmentType.VIDEO;
			} else if (type.startsWith("audio")) {
				attachmentType = AttachmentType.AUDIO;
			} else {
				attachmentType = AttachmentType.OTHER;
			}
		}

		return attachmentType;
	}

	private int iconForType(AttachmentType attachmentType) {
		int icon;

		// OTHER and any unlisted value share the generic icon.
		switch (attachmentType) {
		case IMAGE:
			icon = R.drawable.email_attach_image;
			break;
		case VIDEO:
			icon = R.drawable.email_attach_video;
			break;
		case AUDIO:
			icon = R.drawable.email_attach_audio;
			break;
		case OTHER:
		default:
			icon = R.drawable.email_attach_generic;
			break;
		}

		return icon;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// Inflates with a null parent, so the list does not supply layout parameters for the root.
		View view = this.inflater.inflate(this.layoutId, null);

		AttachmentViewHolder vh = new AttachmentViewHolder(this);

		// Any of these views may be absent from the layout; bindView checks each one for null
		// before use.
		vh.thumbnail = (ImageView) view.findViewById(R.id.attachment_icon);
		vh.title = (TextView) view.findViewById(R.id.attachment_name);
		vh.subtitle = (TextView) view.findViewById(R.id.attachment_size);
		vh.container = view.findViewById(R.id.attachment_remove);
		vh.overlay = view.findViewById(R.id.special_background);

		view.setTag(vh);

		return view;
	}

}
