/*
 * Posts a form-encoded body to a URL on a new background thread and reports the outcome to a
 * Handler as a message. Each attempt opens a fresh connection with a longer connect timeout. An
 * HTTP 200 reply is read, joined and sent with the success id. Any other status is sent at once
 * with the fail id, and only I/O errors lead to another try. After three failed attempts, or a
 * malformed URL, a fixed fail text is sent instead; the call itself returns at once, so results
 * arrive only through the Handler.
 */
package info.plus.dental;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class HttpConnection
{
    /**
     * p_strBuffer is read on the worker thread, so its contents at that moment are what get sent.
     * A null p_handler still runs the request but delivers no result.
     */
    public static void getHttpData(final String p_url, final StringBuffer p_strBuffer, final Handler p_handler, final int p_successMSGId, final int p_failMSGId)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    URL url = new URL(p_url);

                    boolean flag_getResponseCode = false;

                    int tmp_responseCode = -1;

                    // Up to three attempts, with connect timeouts of 5, 7 and 10 seconds. The loop
                    // ends early through break as soon as any status code has been read.
                    for(int i = 0; i < 3; i++)
                    {
                        HttpURLConnection http = (HttpURLConnection) url.openConnection();

                        if(http != null)
                        {
                            if(i == 0)
                            {
                                http.setConnectTimeout(5000);
                            }
                            else if(i == 1)
                            {
                                http.setConnectTimeout(7000);
                            }
                            else
                            {
                                http.setConnectTimeout(10000);
                            }

                            http.setReadTimeout(15000);
                            http.setUseCaches(false);
                            http.setDefaultUseCaches(false);
                            http.setDoInput(true);
                            // Output must be enabled before getOutputStream is called, or the body
                            // cannot be written.
                            http.setDoOutput(true);

                            http.setRequestMethod("POST");
                            // Fixed-length mode needs the exact byte count, so the count is taken
                            // from the same UTF-8 encoding that is written below. A count in chars
                            // would differ for non-ASCII text; for example the two-char body "é="
                            // is 3 UTF-8 bytes.
                            http.setFixedLengthStreamingMode(p_strBuffer.toString().getBytes("utf-8").length);

                            http.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                            try
                            {
                                OutputStream outStream = http.getOutputStream();
                                outStream.write(p_strBuffer.toString().getBytes("utf-8"));
                                outStream.flush();
                                outStream.close();

                                // getResponseCode waits for the server's status, so a timeout or
                                // refused connection shows up here as an IOException and falls to
                                // the retry catch.
                                tmp_responseCode = http.getResponseCode();

                                if(tmp_responseCode == HttpURLConnection.HTTP_OK)
                                {
                                    InputStream tmp_inputStream = http.getInputStream();

                                    InputStreamReader tmp_inputStreamReader = new InputStreamReader(tmp_inputStream, "utf-8");
                                    BufferedReader reader = new BufferedReader(tmp_inputStreamReader);
                                    StringBuilder builder = new StringBuilder();
                                    String str;

                                    // readLine drops line terminators, so a multi-line reply is
                                    // joined into one line with no separators.
                                    while((str = reader.readLine()) != null)
                                    {
                                        builder.append(str);
                                    }

                                    String strHttpData = CommonFunction.CF_removeBOM(builder.toString());

                                    reader.close();
                                    tmp_inputStreamReader.close();
                                    tmp_inputStream.close();

                                    // Setting the flag before sending keeps the post-loop check
                                    // from treating this attempt as a network failure.
                                    flag_getResponseCode = true;

                                    if(p_handler != null)
                                    {
                                        p_handler.sendMessage(p_handler.obtainMessage(p_successMSGId, strHttpData));
                                    }

                                    break;
                                }
                                else
                                {
                                    // A non-200 status counts as an answer, so it is reported with
                                    // its code and not retried.
                                    flag_getResponseCode = true;

                                    if(p_handler != null)
                                    {
                                        p_handler.sendMessage(p_handler.obtainMessage(p_failMSGId, "Internal server error.( code: " + http.getResponseCode() + ")"));
                                    }

                                    break;
                                }
                            }
                            catch(IOException ioE)
                            {
                                // retry with a longer connect timeout
                                http.disconnect();
                            }
                            finally
                            {
                                http.disconnect();
                            }
                        }
                    }

                    // Reached with the flag unset only when all three attempts ended in I/O
                    // errors. Throwing sends control to the catch below, which reports the
                    // disconnected message.
                    if(!flag_getResponseCode)
                    {
                        throw new IOException();
                    }
                }
                catch(MalformedURLException malE)
                {
                    malE.printStackTrace();

                    if(p_handler != null)
                    {
                        p_handler.sendMessage(p_handler.obtainMessage(p_failMSGId, "Internal server error."));
                    }
                }
                catch(IOException ioE)
                {
                    ioE.printStackTrace();

                    if(p_handler != null)
                    {
                        p_handler.sendMessage(p_handler.obtainMessage(p_failMSGId, "Internet disconnected."));
                    }
                }
            }
        }).start();
    }
}
