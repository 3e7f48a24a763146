/*
 * Walks external storage recursively for files whose lowercased name ends with a video extension.
 * Each match is stored as a map with Name, Path and Folder keys, and a count of matches is kept
 * for each parent folder. getFileList() clears both shared collections and starts at the storage
 * root, while the recursive overload appends into the same fields. getListofInfolder filters a
 * collected list by exact Folder string. ListviewAdapter shows either the folder counts or a file
 * list, fills thumbnail and metadata caches on a single worker thread, and refreshes through a
 * Handler.
 */
package kr.velrovio.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class BKFileFinder {
    static final String TAG = "BKFileFinder";

    /**
     * Evaluated once, when the instance is created; getFileList() always starts its walk from this
     * path.
     */
    final String MEDIA_PATH = Environment.getExternalStorageDirectory().getPath();

    /**
     * Shared by every level of the recursion: nested calls add to this list rather than return
     * their own.
     */
    private ArrayList<HashMap<String, String>> fileList = new ArrayList<HashMap<String, String>>();
    /**
     * Maps a parent directory path to the number of matching files found directly inside it.
     */
    private HashMap<String, Integer> folderList = new HashMap<String, Integer>();
    //포맷 VD:비디오 전용, A:오디오 전용,ETC:기타(자막,기타등등)
    final String[] mVideoExt =
            {".mp4", ".mkv", ".avi", ".3g2", ".3gp", ".3gpp", ".amv", ".mpv", ".asf", ".asx",
                    ".divx", ".dmskm", ".dpg", ".dsf", ".dts", ".f4v", ".flv", ".flv", ".k3g",
                    ".lmp4", ".m2ts", ".m2v", ".m3u", ".m3u8", ".m4b", ".m4p", ".m4v", ".mka",
                    ".mkv", ".mod", ".mov", ".mp2v", ".mp4", ".mpc", ".mpe", ".mpeg", ".mpg",
                    ".mpv2", ".mqv", ".mts", ".mxf", ".ogm", ".ogv", ".opus", ".psb", ".qt",
                    ".ram", ".rm", ".rmvb", ".rpm", ".rt", ".sbv", ".skm", ".swf", ".tp", ".tpr",
                    ".ts", ".vob", ".wax", ".webm", ".wm", ".wmp", ".wmv", ".wmx", ".wtv", ".wv",
                    ".wvx", ".xspf"};

    final String[] mAudioExt =
            {".aac", ".ac3", ".amr", ".ass", ".eac3", ".flac", ".m2a", ".tak", ".m4a", ".m1a",
                    ".m2t", ".mp2", ".mp3", ".mpa", ".ogg", ".ra", ".tta", ".wav", ".wma",};

    final String[] mETCExt =
            {".idx", ".ape", ".cda", ".cue", ".dpl", ".dtshd", "dvr-ms", ".evo", ".ifo", ".mpl",
                    ".mpls", ".nsr", ".nsv", ".pls", ".ttml", ".usf", ".vtt"};

    /**
     * Returns the live map that scans fill, so a later getFileList() also clears what a caller is
     * holding.
     */
    public HashMap<String, Integer> getFolderList() {
        return folderList;
    }

    FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    FilenameFilter filenameFilter = new FilenameFilter() {
        @Override
        public boolean accept(File file, String fileName) {
            return fileName.endsWith("mp4");
        }
    };


    class FileExtensionFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return (name.endsWith(".mp4") || name.endsWith(".MP3"));
        }
    }

    /**
     * Clearing first keeps a repeated scan from duplicating entries and counts.
     */
    public  ArrayList<HashMap<String, String>> getFileList() {
        folderList.clear();
        fileList.clear();
        return getFileList(new File(MEDIA_PATH));
    }

    /**
     * Returns null only when rootFile cannot be listed (listFiles gives null for a non-directory
     * or a read error). Results of nested calls are ignored because those calls write into the
     * shared fields.
     */
    public ArrayList<HashMap<String, String>> getFileList(File rootFile) {

        File[] list = rootFile.listFiles();

        if (list == null)
            return null;

        String fileName;
        for (File f : list) {

            // Directories whose names start with a dot are not entered. A directory still falls
            // through to the extension test below, where the !f.isDirectory() check keeps it out
            // of the list.
            if (f.isDirectory() && !f.getName().startsWith(".")) {
                //[[폴더인 경우
                getFileList(f);
            }

            //[[ 파일인 경우
            fileName = f.getName().toLowerCase();
            // Matching uses the lowercased name, so "Clip.MP4" becomes "clip.mp4" and matches
            // ".mp4", while the stored Name keeps the original case.
            boolean is_acceptable = false;
            for (String ext : mVideoExt) {
                if (fileName.endsWith(ext)) {
                    is_acceptable = true;
                    break;
                }
            }

            // The isDirectory check stops a folder named, say, "trip.mp4" from being recorded as a
            // file.
            if (is_acceptable && !f.isDirectory()) {

                HashMap<String, String> fileData = new HashMap<String, String>();
                fileData.put("Name", f.getName());
                fileData.put("Path", f.getPath());
                fileData.put("Folder", f.getParent());

                fileList.add(fileData);

                // Example: two matches in the same folder store 1 for the first, then read 1 and
                // store 2 for the second.
                String sFolder = f.getParent();
                int nCount;
                if(folderList.containsKey(sFolder)) {
                    nCount= folderList.get(sFolder);
                    nCount++;
                    folderList.put(sFolder, nCount);
                }else{
                    nCount = 1;
                    folderList.put(sFolder, nCount);
                }

                // FILENAME 읽어오기
                String str = fileData.get("Name");
                Log.d(TAG, "Path" + ":" + f.getPath() + ", " + " Parent" + ":" + f.getParent());
            }
            //]]파일인 경우
        }

        return fileList;
    }

    /**
     * Folder is compared with equals, so the argument must match File.getParent() exactly; a
     * trailing slash or different case gives no match. The new list holds the same map objects as
     * rootList.
     */
    public static ArrayList<HashMap<String, String>> getListofInfolder(ArrayList<HashMap<String, String>> rootList, String folder){

        ArrayList<HashMap<String, String>>  retItems = new ArrayList<HashMap<String, String>> ();
        for(int i =0; i < rootList.size(); i++){
            HashMap<String, String> single = rootList.get(i);
            String file_folder = single.get("Folder");
            if(file_folder.equals(folder)){
                retItems.add(single);
            }
        }

        return retItems;
    }

    /**
     * Filters whatever the most recent scan left in fileList.
     */
    public  ArrayList<HashMap<String, String>> getListofInfolder(String folder) {
        return getListofInfolder(fileList, folder);
    }


   /**
    * Which mode the adapter is in is fixed by the constructor used: one of dataFiles and
    * dataFolders is set and the other is null.
    */
   public static class ListviewAdapter extends BaseAdapter {
       private LayoutInflater inflater;
       public ArrayList<HashMap<String, String>> dataFiles;
       public HashMap<String, Integer> dataFolders;
       private int nLayout;
       private int nLayoutType=0;

       public HashMap<String, Bitmap> dataThumbs = new HashMap<String, Bitmap>();
       public HashMap<String, BKTools.BKMetaData> dataMetainfo = new HashMap<String, BKTools.BKMetaData>();

       public static Bitmap mBitmap_noimage;

       /**
        * Created with the no-argument constructor, so it runs on the thread that built the
        * adapter. The worker sends message 1 after each new thumbnail, and any other message is
        * ignored.
        */
       Handler mHander = new Handler() {
           @Override
           public void handleMessage(Message msg) {
               if (msg.what == 1) {
                   notifyDataSetChanged();
               }
           }
       };

       public ListviewAdapter(Context c, int nlay, ArrayList<HashMap<String, String>> single) {
           // Layout을 inflate하기 위해서 Inflater를 사용한다.
           inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           dataFiles = single;
           dataFolders = null;
           nLayout = nlay;
       }

       public ListviewAdapter(Context c, int nlay, HashMap<String, Integer> single) {
           // Layout을 inflate하기 위해서 Inflater를 사용한다.
           inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
           dataFolders = single;
           dataFiles = null;
           nLayout = nlay;
       }

       public boolean isFolderMode(){ return dataFolders != null; }

       @Override
       public int getCount() {
           // Folder mode is tested first, so the count is the number of distinct folders.
           if(dataFolders != null){
               return dataFolders.size();
           }
           else  if(dataFiles != null){
               return dataFiles.size();
           }
           return  0;
       }

       // Position에 해당하는 아이템 데이터를 리턴한다.
       @Override
       public String getItem(int position) {
           // Returns the file's Path in file mode and an empty string in folder mode.
           if(dataFiles != null) {
               return dataFiles.get(position).get("Path");
           }
           return "";
       }

       @Override
       public long getItemId(int position) {
           return position;
       }

       Stack<String> queueThumbs = new Stack<String> ();

       /**
        * Requests go onto a Stack, so the most recently requested file is processed first. At most
        * one worker runs at a time. While it is in its loop, a new request is only pushed and the
        * running loop picks it up; on leaving the loop it clears thThumbExtract under this lock.
        */
       public synchronized void addReqThumbExtract(int nPos, String strFilename){
           queueThumbs.push(strFilename);
           // A reference that is still NEW or TERMINATED counts as no worker, so a new thread
           // replaces it; any other state means a worker is live and will pop the request just
           // pushed.
           if(thThumbExtract != null){
               Thread.State state = thThumbExtract.getState();
               switch(state){
                   case NEW:
                   case TERMINATED:
                       break;
                   default:
                       return;
               }
           }
           thThumbExtract = new Thread(){
               @Override
               public void run(){
                   Log.d(TAG, "ThumbThread start ");
                   while(true){
                       synchronized (ListviewAdapter.this) {
                           // The emptiness check and the clearing of thThumbExtract share the lock
                           // that addReqThumbExtract holds. A request pushed after this check
                           // therefore sees a null field and starts a new worker instead of being
                           // left in the stack.
                           if(queueThumbs.size() < 1){ thThumbExtract = null; break; }
                       }
                       // Only the worker pops, so the stack cannot have emptied between the locked
                       // check and this pop.
                       String file_path = queueThumbs.pop();

                       // Metadata is fetched once per path. A null result is not cached, so a
                       // later request for the same path tries again.
                       if(dataMetainfo.get(file_path) == null){
                           BKTools.BKMetaData meta = BKTools.getMediadata(inflater.getContext(), file_path);
                           if(meta != null){
                               dataMetainfo.put(file_path, meta);
                           }


                       }

                       // A bitmap is cached only if both sides are larger than 1 pixel. Each
                       // cached bitmap triggers a list refresh, and a failure caches nothing, so
                       // the same path can be retried later.
                       if(dataThumbs.get(file_path) == null) {
                           Bitmap bmp = null;
                           Log.d(TAG, " createVideoThumbnail :" + file_path);

                           try{
                               bmp = ThumbnailUtils.createVideoThumbnail(file_path, MediaStore.Video.Thumbnails.MINI_KIND);
                               if(bmp != null && bmp.getWidth() > 1 && bmp.getHeight() > 1 ){
                                   dataThumbs.put(file_path, bmp);
                                   mHander.sendEmptyMessage(1);
                               }
                           } catch (Exception e){
                           }

                       }

                   }
                   Log.d(TAG, "ThumbThread end.. ");
               };
           };
           thThumbExtract.start();
       }

       /**
        * Written by addReqThumbExtract and cleared by the worker, both under the adapter lock.
        */
       Thread thThumbExtract = null;
       @Override
       public View getView(int position, View view, ViewGroup parent) {
           if (view == null) {
               view = inflater.inflate(nLayout, parent, false);
           }

           return view;
       }
   }
}
