/*
 * Downloads a fixed set of map files, one after another, into a map directory under app-specific
 * storage, and shows overall and per-file progress. onCreate builds the dialogs and picks the base
 * URL from the saved link number; once write permission is granted, MyStartDownload clears old map
 * directories, creates a fresh one on external storage or falls back to internal, checks free
 * space and starts the first DownloadFile. Each DownloadFile fetches fisiere[crtFile] through
 * Retrofit and then calls getNextFile on success or restartCrtFile on failure, so crtFile is the
 * shared cursor that drives the sequence. The dialog paths that finish the screen set RESULT_OK
 * with street=MAPOK, even after errors.
 */
package com.belbezo.drivernewromnicon;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

public class MapDownload extends Activity {
    /**
     * Set true when a download run starts and false when the last file has been handled.
     */
    static boolean myIsRuning;
    String map_directory;
    AlertDialog mesError;
    AlertDialog.Builder mesErrorB;
    ProgressBar myPrimary, mySecondary;
    /**
     * The order matters: crtFile indexes this array, and the primary bar shows how many entries
     * are done.
     */
    private final String[] fisiere = {"edges", "geometry", "location_index", "nodes", "properties", "nodes_ch_car", "shortcuts_car", "string_index_keys", "string_index_vals", "harta.map"};
    /**
     * Index of the file being downloaded. Both the request and the disk write read it, so it must
     * not change while a DownloadFile is in flight.
     */
    int crtFile = 0;

    /**
     * Chosen in MyStartDownload and read by every write. It is true only when creating the
     * external map directory threw.
     */
    private static boolean useInternalStorage;
    String BaseURL;
    /**
     * Once set, getNextFile ends the run and the final dialog reports errors. It is only cleared
     * in onCreate.
     */
    boolean globalError = false;
    AlertDialog.Builder mes_d;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        globalError = false;

        mes_d = new AlertDialog.Builder(MapDownload.this);
        mes_d.setTitle("ATENTIE!!!");
        mes_d.setMessage("Harta a fost descarcata!");
        mes_d.setCancelable(false);
        mes_d.setPositiveButton(getResources().getString(R.string.Close), (dialog, id) -> {
            dialog.cancel();
            Intent result = new Intent();
            result.putExtra("street", "MAPOK");
            setResult(RESULT_OK, result);
            finish();
        });

        // Retry dialog shown by restartCrtFile, which replaces this message with the failed file
        // name before each show. Yes retries the same index; No marks the run as failed and jumps
        // to the end through getNextFile.
        mesErrorB = new AlertDialog.Builder(MapDownload.this);
        mesErrorB.setTitle("ATENTIE!!!");
        mesErrorB.setMessage("Harta a fost descarcata!");
        mesErrorB.setCancelable(false);
        mesErrorB.setPositiveButton(getResources().getString(R.string.Da), (dialog, id) -> {
            dialog.cancel();
            new DownloadFile().execute(fisiere[crtFile]);
        });
        mesErrorB.setNegativeButton(getResources().getString(R.string.Nu), (dialog, id) -> {
            dialog.cancel();
            globalError = true;
            getNextFile();
        });

        map_directory = getResources().getString(R.string.map_directory);

        setContentView(R.layout.dialog_downloadmap);

        myPrimary = findViewById(R.id.primaryBar);
        mySecondary = findViewById(R.id.secondaryBar);

        crtFile = 0;
        myIsRuning = false;

        String currentU = getSharedPreferences("USER", Context.MODE_PRIVATE).getString("currentlinknumber", "1");
        // Only the exact value "1" selects the first map path, and "1" is also the default when
        // nothing is stored.
        switch (Objects.requireNonNull(currentU)) {
            case "1":
                BaseURL = getResources().getString(R.string.map_path1);
                break;
            default:
                BaseURL = getResources().getString(R.string.map_path2);
                break;
        }

        myPrimary.setProgress(0);
        mySecondary.setProgress(0);

        // Runtime permission is needed only above API 22. When it must be requested, the download
        // starts from onRequestPermissionsResult instead of here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 999);
            } else {
                MyStartDownload();
            }
        } else {
            MyStartDownload();
        }
    }

    /**
     * Returns 1 if the map directory exists under external app storage, 2 if it exists only under
     * internal storage, and 0 if it is in neither. Any error during a check counts as not found.
     */
    private int checkForExternal() {
        int ret = 0;

        // TEST external
        try {
            String myPath = Objects.requireNonNull(getApplicationContext().getExternalFilesDir(null)).getAbsolutePath() + "/" + getResources().getString(R.string.map_directory);
            File checkFile = new File(myPath);
            if (checkFile.isDirectory()) {
                ret = 1;
            }
        } catch (Exception ignored) {
        }

        // TEST internal
        if (ret == 0) {
            try {
                String myPath = getApplicationContext().getFilesDir().getAbsolutePath() + "/" + getResources().getString(R.string.map_directory);
                File checkFile = new File(myPath);
                if (checkFile.isDirectory()) {
                    ret = 2;
                }
            } catch (Exception ignored) {
            }
        }

        return ret;
    }

    /**
     * Free bytes on the chosen storage are available blocks times block size; for example, 25,000
     * blocks of 4096 bytes gives 102,400,000. A null directory or any error yields 0.
     */
    private long getFreeSpace(boolean internalStorage) {
        long myFreeSpace = 0;
        try {
            String myPath;
            File myPath1;
            if (internalStorage) {
                myPath1 = getApplicationContext().getFilesDir();
            } else {
                myPath1 = getApplicationContext().getExternalFilesDir(null);
            }

            if (myPath1 == null) {
                throw new Exception("Eroare myPath.", new Throwable("Eroare myPath."));
            }

            myPath = myPath1.getAbsolutePath();
            StatFs stat = new StatFs(myPath);
            myFreeSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (Exception ignored) {
        }

        return myFreeSpace;
    }

    /**
     * Deletes children depth first because a directory can only be removed once it is empty. A
     * missing path returns at once, and failures are swallowed, so the tree may be left partly
     * deleted.
     */
    public static void recursiveDelete(File file) {
        try {
            if (!file.exists())
                return;

            if (file.isDirectory()) {
                for (File child : Objects.requireNonNull(file.listFiles()))
                    recursiveDelete(child);
            }

            file.delete();
        } catch (Exception ignored) {
        }
    }

    /**
     * Old map data is wiped from both storages first, so files from an earlier run never mix with
     * the new set.
     */
    private void MyStartDownload() {
        try {
            recursiveDelete(new File(getApplicationContext().getFilesDir(), getResources().getString(R.string.map_directory)));
        } catch (Exception ignored) {
        }

        try {
            recursiveDelete(new File(new File(Objects.requireNonNull(getApplicationContext().getExternalFilesDir(null)).getAbsolutePath()).getPath() + "/" + getResources().getString(R.string.map_directory)));
        } catch (Exception ignored) {
        }

        try {
            File myDir = getApplicationContext().getExternalFilesDir(null);
            // From API 29, Files.createDirectory throws on failure, which triggers the
            // internal-storage fallback. Below that, mkdir only returns false, so the fallback is
            // reached only through a thrown exception such as a null external directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Files.createDirectory(Paths.get(new File(myDir, getResources().getString(R.string.map_directory)).getAbsolutePath()));
            } else {
                String myV = Objects.requireNonNull(myDir).getAbsolutePath() + "/" + getResources().getString(R.string.map_directory);
                new File(myV).mkdir();
            }
            useInternalStorage = false;
        } catch (Exception ex) {
            useInternalStorage = true;
            try {
                File myDir1 = getApplicationContext().getFilesDir();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Files.createDirectory(Paths.get(new File(myDir1, getResources().getString(R.string.map_directory)).getAbsolutePath()));
                } else {
                    String myV = Objects.requireNonNull(myDir1).getAbsolutePath() + "/" + getResources().getString(R.string.map_directory);
                    new File(myV).mkdir();
                }
            } catch (Exception ignored) {
            }
        }

        checkForExternal();

        long myFreeSpace = getFreeSpace(useInternalStorage);

        // Zero means the size could not be read, so only a known value under 100,000,000 bytes
        // asks the user. For example, 52,428,800 free bytes shows as 50 MB.
        if (myFreeSpace > 0 && myFreeSpace < 100_000_000) {
            AlertDialog.Builder mes = new AlertDialog.Builder(MapDownload.this);
            mes.setTitle("ATENTIE!!!");
            mes.setMessage("Spatiu stocare redus: " + (myFreeSpace / 1024 / 1024) + " MB");
            mes.setCancelable(false);
            // Close ends the screen without downloading but still returns RESULT_OK with MAPOK.
            // Continua starts from the current index, which is 0 here.
            mes.setPositiveButton(getResources().getString(R.string.Close), (dialog, id) -> {
                dialog.cancel();
                Intent result = new Intent();
                globalError = true;
                result.putExtra("street", "MAPOK");
                setResult(RESULT_OK, result);
                finish();
            });
            mes.setNegativeButton("Continua", (dialog, id) -> {
                dialog.cancel();
                myIsRuning = true;
                new DownloadFile().execute(fisiere[crtFile]);
            });

            try {
                mes.create().show();
            } catch (Exception ex) {
                globalError = true;
                Intent result = new Intent();
                result.putExtra("street", "MAPOK");
                setResult(RESULT_OK, result);
                finish();
            }
        } else {
            myIsRuning = true;
            new DownloadFile().execute(fisiere[crtFile]);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If the permission is denied, nothing starts and the screen stays on its empty progress
        // bars.
        if (requestCode == 999) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                MyStartDownload();
            }
        }
    }

    /**
     * Posts its dialog work to the UI thread. Any earlier retry dialog is dismissed first, so only
     * one is visible at a time.
     */
    void restartCrtFile() {
        runOnUiThread(() -> {
            try {
                mesError.dismiss();
            } catch (Exception ignored) {
            }

            try {
                mesErrorB.setMessage("Eroare descarcare fisier: " + fisiere[crtFile] + " !\nReincercati descarcarea?");
                mesError = mesErrorB.create();
                mesError.show();
            } catch (Exception ex) {
                globalError = true;
                Intent result = new Intent();
                result.putExtra("street", "MAPOK");
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Advances crtFile and the primary bar, then either starts the next file or shows the closing
     * dialog. With globalError set, crtFile becomes fisiere.length and the increment takes it one
     * past, which ends the run. Without errors, finishing the tenth file (index 9) moves it to 10,
     * which ends the run the same way.
     */
    void getNextFile() {
        runOnUiThread(() -> {
            if (globalError) crtFile = fisiere.length;
            myPrimary.setProgress(++crtFile);

            if (crtFile >= fisiere.length) {
                myIsRuning = false;

                if (globalError) {
                    mes_d.setMessage("Harta a fost descarcata cu erori!\nAr trebuie sa reincercati descarcarea folosind WIFI.");
                } else {
                    mes_d.setMessage("Harta a fost descarcata!");
                }

                try {
                    mes_d.create().show();
                } catch (Exception ex) {
                    globalError = true;
                    Intent result = new Intent();
                    result.putExtra("street", "MAPOK");
                    setResult(RESULT_OK, result);
                    finish();
                }
            } else {
                new DownloadFile().execute(fisiere[crtFile]);
            }
        });
    }

    interface FileHandlerService {
        @Streaming
        @GET("{file_name}")
        Call<ResponseBody> downloadFile(@Path("file_name") String Namefile);
    }

    /**
     * One instance is made per file attempt. Its constructor resets the per-file bar, and
     * localError records whether this attempt failed.
     */
    public class DownloadFile {
        boolean localError = false;

        public DownloadFile() {
            mySecondary.setProgress(0);
        }

        private void execute(final String fileNameHere) {
            checkForExternal();
            // A fresh single-thread executor per file serves as Retrofit's callback executor, so
            // onResponse runs on this background thread and the body can be streamed to disk
            // without blocking the UI. The executor is shut down once the callback ends.
            ExecutorService executor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Executors.newSingleThreadExecutor(r -> new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_VIDEO);
                r.run();
            }, "MyOKHTTP-Background")) : Executors.newSingleThreadExecutor(r -> new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                r.run();
            }, "MyOKHTTP-Background"));

            // Every request from this client passes through NetInterceptor, and the response cache
            // is disabled.
            OkHttpClient myHTTP = new OkHttpClient.Builder()
                    .protocols(Arrays.asList(Protocol.HTTP_1_1, Protocol.HTTP_2))
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .cache(null)
                    .retryOnConnectionFailure(true)
                    .addNetworkInterceptor(new NetInterceptor())
                    .build();

            Retrofit retro1 = new Retrofit.Builder()
                    .baseUrl(BaseURL)
                    .client(myHTTP)
                    .callbackExecutor(executor)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            FileHandlerService mFile = retro1.create(FileHandlerService.class);

            Call<ResponseBody> request = mFile.downloadFile(fileNameHere);
            request.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                    // A non-2xx status, a failed write or any thrown error marks this attempt as
                    // failed, which leads to the retry dialog.
                    try {
                        if (response.isSuccessful()) {
                            localError = !writeResponseBodyToDisk(response.body());
                        } else {
                            localError = true;
                        }
                    } catch (Exception exD) {
                        localError = true;
                    }
                    // The body is closed in its own step so the stream is released whether or not
                    // the write succeeded.
                    try {
                        if (response.body() != null) {
                            response.body().close();
                        }
                    } catch (Exception ignored) {
                    }
                    executor.shutdown();
                    onPostExecute();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    localError = true;
                    call.cancel();
                    executor.shutdown();
                    onPostExecute();
                }
            });
        }

        /**
         * Writes to the map directory under the chosen storage, using fisiere[crtFile] as the file
         * name. That name matches the requested one because crtFile only changes in getNextFile
         * after this attempt ends. Returns false on any error, including a zero content length,
         * where the progress division throws.
         */
        private boolean writeResponseBodyToDisk(ResponseBody body) {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] fileReader = new byte[4096];

                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                String myPath;

                File myPath1;
                // Must use the same storage on which MyStartDownload created the directory.
                if (useInternalStorage)
                    myPath1 = getApplicationContext().getFilesDir();
                else
                    myPath1 = getApplicationContext().getExternalFilesDir(null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    myPath = myPath1.getPath() + "/" + map_directory;
                } else {
                    myPath = Objects.requireNonNull(myPath1).getAbsolutePath() + "/" + map_directory;
                }

                myPath += "/" + fisiere[crtFile];
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(myPath);
                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;
                    // Percent of this file done; for example, 2,048 of 8,192 bytes gives 25.
                    // Multiplying before dividing keeps precision in long integer arithmetic.
                    onProgressUpdate((int) (100 * fileSizeDownloaded / fileSize));
                }

                outputStream.flush();

                return true;
            } catch (Exception e) {
                return false;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }

                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * Runs on the download thread, and both branches post their UI work themselves.
         */
        protected void onPostExecute() {
            if (localError) {
                try {
                    restartCrtFile();
                } catch (Exception ignored) {
                }
            } else {
                getNextFile();
            }
        }

        protected void onProgressUpdate(Integer current) {
            runOnUiThread(() -> mySecondary.setProgress(current));
        }
    }

    /**
     * Adds fixed headers to each request, including Connection: close, so every file uses its own
     * connection.
     */
    static class NetInterceptor implements Interceptor {
        @Override
        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
            Request original = chain.request();
            Request request = original.newBuilder()
                    .addHeader("Connection", "close")
                    .addHeader("content-type", "application/octet-stream")
                    .addHeader("Cache-Control", "no-cache")
                    .build();
            return chain.proceed(request);
        }
    }
}
