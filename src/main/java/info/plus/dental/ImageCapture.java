/*
 * Saves a Bitmap as a full-quality JPEG in a public external-storage folder and asks the media
 * scanner to index it. Both capture methods first require more than 10 MiB free on external
 * storage, then make sure the folder exists, write the file and confirm that it exists. CF_capture
 * returns an empty string or a localized error text. CF_capture2 wraps the same outcome in a JSON
 * object with the file path, and file names come from the current date and epoch time.
 */
package info.plus.dental;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public final class ImageCapture
{
    private static final String caputreDirName = "AtlasCapture";
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; free space must be strictly above this.
     */
    private static final long LIMIT_ALLOWED_SD_CARD_CAPACITY_BYTE = 10 * 1024 * 1024;

    /**
     * Returns true if the path is already a directory or if mkdir creates it. mkdir makes only the
     * last level, and it fails when a plain file already holds that name.
     */
    public static boolean checkDirectory(File p_directoryFile)
    {
        boolean tmp_flagDirectoryReady = false;

        if(p_directoryFile.exists() && p_directoryFile.isDirectory())
        {
            tmp_flagDirectoryReady = true;
        }
        else if(p_directoryFile.mkdir())
        {
            tmp_flagDirectoryReady = true;
        }

        return tmp_flagDirectoryReady;
    }

    public static boolean checkCapacity()
    {
        StatFs tmp_statsFs = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // Free bytes are available blocks times block size, both as long. For example, 3,000
        // blocks of 4,096 bytes give 12,288,000, which passes the 10,485,760 limit.
        long availableSpace = DeprecateFunctions.CF_getAvailableBlocksLong(tmp_statsFs) * DeprecateFunctions.CF_getBlockSizeLong(tmp_statsFs);

        return availableSpace > LIMIT_ALLOWED_SD_CARD_CAPACITY_BYTE;
    }

    /**
     * Returns an empty string on success; otherwise it returns the string-resource message for the
     * first check that failed.
     */
    public static String CF_capture(Context p_context, Bitmap p_bitmap)
    {
        String tmp_errorMsg = "";

        if(checkCapacity())
        {
            File tmp_directory = Environment.getExternalStoragePublicDirectory(caputreDirName);
            String tmp_imageFileName = getImageFileName("jpg");
            File tmp_imageFile = new File(tmp_directory, tmp_imageFileName);

            if(checkDirectory(tmp_directory))
            {
                try
                {
                    OutputStream outputStream_image = new FileOutputStream(tmp_imageFile);
                    // When compress reports failure, the partial file is deleted, so the exists
                    // check below turns that case into the not-created message.
                    if(!p_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream_image))
                        tmp_imageFile.delete();
                    outputStream_image.flush();
                    outputStream_image.close();
                }
                catch(Exception e)
                {
                    tmp_errorMsg = p_context.getResources().getString(R.string.dlg_not_create_file);
                }

                // This check runs after the catch, so any path that left no file on disk ends with
                // the not-created message.
                if(!tmp_imageFile.exists())
                {
                    tmp_errorMsg = p_context.getResources().getString(R.string.dlg_not_create_file);
                }
                else
                {
                    // The media store refuses a row naming its file (_data) from Android 11 on; the scanner adds the file.
                    MediaScannerConnection.scanFile(p_context, new String[] {tmp_imageFile.getAbsolutePath()}, new String[] {"image/jpeg"}, null);

                    // The broadcast follows the scanFile request as a second request to index the
                    // same file by its file URI.
                    Intent tmp_intentMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri tmp_fileUri = Uri.fromFile(tmp_imageFile);
                    tmp_intentMediaScanIntent.setData(tmp_fileUri);
                    p_context.sendBroadcast(tmp_intentMediaScanIntent);
                }
            }
            else
            {
                tmp_errorMsg = p_context.getResources().getString(R.string.dlg_not_create_directory);
            }
        }
        else
        {
            tmp_errorMsg = p_context.getResources().getString(R.string.dlg_no_capacity);
        }

        return tmp_errorMsg;
    }

    /**
     * Same steps as CF_capture, but the result is a JSON object: flagOk true with filePath, or
     * flagOk false with error. The file name is built before the checks so its path is ready for
     * the reply.
     */
    public static JSONObject CF_capture2(Context p_context, Bitmap p_bitmap) throws JSONException
    {
        JSONObject tmp_jsonObject = new JSONObject();
        String tmp_errorMsg = "";

        File tmp_directory = Environment.getExternalStoragePublicDirectory(caputreDirName);
        String tmp_imageFileName = getImageFileName("jpg");
        File tmp_imageFile = new File(tmp_directory, tmp_imageFileName);

        if(checkCapacity())
        {
            if(checkDirectory(tmp_directory))
            {
                try
                {
                    OutputStream outputStream_image = new FileOutputStream(tmp_imageFile);
                    if(!p_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream_image))
                        tmp_imageFile.delete();
                    outputStream_image.flush();
                    outputStream_image.close();
                }
                catch(Exception e)
                {
                    tmp_errorMsg = p_context.getResources().getString(R.string.dlg_not_create_file);
                }

                if(!tmp_imageFile.exists())
                {
                    tmp_errorMsg = p_context.getResources().getString(R.string.dlg_not_create_file);
                }
                else
                {
                    // The media store refuses a row naming its file (_data) from Android 11 on; the scanner adds the file.
                    MediaScannerConnection.scanFile(p_context, new String[] {tmp_imageFile.getAbsolutePath()}, new String[] {"image/jpeg"}, null);

                    Intent tmp_intentMediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri tmp_fileUri = Uri.fromFile(tmp_imageFile);
                    tmp_intentMediaScanIntent.setData(tmp_fileUri);
                    p_context.sendBroadcast(tmp_intentMediaScanIntent);
                }
            }
            else
            {
                tmp_errorMsg = p_context.getResources().getString(R.string.dlg_not_create_directory);
            }
        }
        else
        {
            tmp_errorMsg = p_context.getResources().getString(R.string.dlg_no_capacity);
        }

        // Success means no step set a message, and only then is the path included.
        if(tmp_errorMsg.equals(""))
        {
            tmp_jsonObject.put("flagOk", true);
            tmp_jsonObject.put("filePath", tmp_imageFile.getAbsolutePath());
        }
        else
        {
            tmp_jsonObject.put("flagOk", false);
            tmp_jsonObject.put("error", tmp_errorMsg);
        }

        return tmp_jsonObject;
    }

    /**
     * Builds names of the form yyyyMMdd_<epoch millis>.<extension>. The month is Calendar.MONTH
     * plus one because Calendar counts months from 0, and DecimalFormat "00" pads month and day to
     * two digits, so month index 2 becomes "03".
     */
    private static String getImageFileName(String p_fileExtention)
    {
        DecimalFormat tmp_decimalFormat = new DecimalFormat("00");
        Calendar tmp_calendar = Calendar.getInstance();
        long tmp_timeMillis = tmp_calendar.getTimeInMillis();

        String tmp_fileName = "";

        tmp_fileName += tmp_calendar.get(Calendar.YEAR);
        tmp_fileName += tmp_decimalFormat.format(tmp_calendar.get(Calendar.MONTH) + 1);
        tmp_fileName += tmp_decimalFormat.format(tmp_calendar.get(Calendar.DATE));

        tmp_fileName += "_";
        // The millisecond time is what tells two captures on the same day apart, so names repeat
        // only for calls within the same millisecond.
        tmp_fileName += tmp_timeMillis;
        tmp_fileName += ".";
        tmp_fileName += p_fileExtention;

        return tmp_fileName;
    }
}
