/*
 * Persists launcher state in MIDP record stores: the launcher data as XML, timer and counter
 * arrays, a version string, and cached image bytes keyed by URL. Images go to one of two stores,
 * ILimages or ILimages2, chosen by the static useMain flag. New images can be written to the
 * inactive store while the active one keeps serving reads. switchRecordStore then flips the flag,
 * persists it in ILswitch and deletes the store that has become inactive. loadSwitchRecordStore
 * restores the flag at start-up, and loadInstantLauncherData must run before the first switch so
 * that an empty data store can mark a first execution, which makes that switch a no-op.
 */
package com.lorvozo.globallauncher.storage;

import com.lorvozo.globallauncher.model.Commons;
import com.lorvozo.globallauncher.model.InstantLauncherData;
import com.lorvozo.globallauncher.model.LauncherDataDocumentHandler;
import com.lorvozo.globallauncher.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * Static-only; all state lives in static fields shared by every caller, and each method that opens
 * a store closes it again in a finally block.
 */
public class Storage
{
    /**
     * The data, timer, counter, switch and version stores each hold a single record at ID 1, while
     * the two image stores hold one record per URL.
     */
    private static final String MAIN_STORE_NAME = "ILlive";
    private static final String IMAGE_STORE_NAME = "ILimages";
    private static final String IMAGE_STORE_NAME2 = "ILimages2";
    private static final String SWITCH_STORE_NAME = "ILswitch";
    private static final String TIMER_STORE_NAME = "ILtimer";
    private static final String COUNT_STORE_NAME = "ILcount";
    private static final String STORE_NAME_VERSION = "ILversion";
    /**
     * Used only for its Class, to resolve absolute resource paths such as /config.xml and
     * /images/... through getResourceAsStream.
     */
    private static Object classAnchor = new Object();
    private static InstantLauncherData _live;
    /**
     * A single filter shared by every image lookup; each method assigns its url field right before
     * calling enumerateRecords, so the enumeration matches the most recently assigned URL.
     */
    private static ImageURLFilter _filter = new ImageURLFilter();
    private static Storage _delegate;
    /**
     * true selects ILimages as the active image store and false selects ILimages2; it stays true
     * until loadSwitchRecordStore reads ILswitch.
     */
    private static boolean useMain = true;
    /**
     * Set when loadInstantLauncherData finds the data store empty; the next switchRecordStore call
     * clears it instead of switching.
     */
    private static boolean firstExecution = false;

    /**
     * Private because the class is used only through its static methods.
     */
    private Storage()
    {
    }

    /**
     * Stores data under url in the active image store, replacing the first record whose URL
     * matches or appending a new one. The record is writeUTF(url), then a 4-byte length, then the
     * bytes; for the 7-character URL a/b.png and 100 image bytes that is 2+7+4+100 = 113 bytes.
     */
    public static void saveImage(String url, byte[] data) throws RecordStoreException, IOException
    {
        RecordStore store = null;

        try
        {

            Log.log("RS open1");
            store = RecordStore.openRecordStore(getMainRecordStore(), true);

            // Must be set before enumerateRecords, which applies the filter to each record.
            _filter.url = url;

            RecordEnumeration re = store.enumerateRecords(_filter, null, false);

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeUTF(url);
            out.writeInt(data.length);
            out.write(data);

            // From here on, data refers to the encoded record rather than the caller's raw image
            // bytes.
            data = buf.toByteArray();

            // Only the first match is replaced, so a URL that is stored once stays stored once.
            if (re.hasNextElement() == true)
            {
                store.setRecord(re.nextRecordId(), data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }


        }
        finally
        {
            if (store != null)
            {
                try
                {
                    Log.log("RS close1");
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Reads the active store's first record for url and returns only the image bytes that follow
     * the URL and length prefix, or null when no record matches.
     */
    public static byte[] loadImage(String url) throws RecordStoreException, IOException
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(getMainRecordStore(), true);
            Log.log("RS open2");
            _filter.url = url;

            RecordEnumeration re = store.enumerateRecords(_filter, null, false);

            if (re.hasNextElement() == true)
            {
                // Only the first matching record is read.
                byte[] b = re.nextRecord();
                InputStream is = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(is);

                // skip the stored URL
                dis.readUTF();

                // The length prefix written by saveImage sizes the buffer, and readFully throws
                // EOFException if the record holds fewer bytes than that.
                int length = dis.readInt();
                b = new byte[length];
                dis.readFully(b);

                return b;
            }
            else
            {
                return null;
            }
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                    Log.log("RS close2");
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Returns true when the active image store has at least one record whose leading URL equals
     * url. Because the store is opened with create=true, a missing store is created empty and the
     * method reports false.
     */
    public static boolean containsImage(String url) throws RecordStoreException, IOException
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(getMainRecordStore(), true);
            Log.log("RS open3");
            _filter.url = url;

            RecordEnumeration re = store.enumerateRecords(_filter, null, false);

            if (re.hasNextElement() == true)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                    Log.log("RS close3");
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Returns a decoded Image for url, or null. Any failure is logged instead of thrown, including
     * the case where nothing is stored: loadImage returns null and b.length then throws.
     */
    public static Image loadAndCreateImage(String url)
    {
        Image img = null;
        try
        {

            Log.log("Load and create");
            byte[] b = Storage.loadImage(url);
            img = Image.createImage(b, 0, b.length);
        }
        catch (Exception ex)
        {
            Log.log(ex);
        }
        return img;
    }

    /**
     * Removes the first record matching url from the active image store. A null url does nothing
     * and opens no store.
     */
    public static void deleteImage(String url) throws RecordStoreNotOpenException, RecordStoreException
    {
        RecordStore store = null;
        try
        {
            if (url != null)
            {
                store = RecordStore.openRecordStore(getMainRecordStore(), true);

                _filter.url = url;

                RecordEnumeration re = store.enumerateRecords(_filter, null, false);

                if (re.hasNextElement() == true)
                {
                    store.deleteRecord(re.nextRecordId());
                }
            }
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Builds the default launcher data by SAX-parsing the bundled /config.xml with a
     * LauncherDataDocumentHandler and returning that handler's data.
     */
    private static InstantLauncherData getStaticData() throws ParserConfigurationException, SAXException, IOException
    {
        Log.log("getStaticData():IN");
        InputStream xmlStream = classAnchor.getClass().getResourceAsStream("/config.xml");
        SAXParser parser = Commons.getParser();
        LauncherDataDocumentHandler dh = new LauncherDataDocumentHandler();
        parser.parse(xmlStream, dh);
        xmlStream.close();
        byte[] utf8 = dh.getData().toXML().getBytes("utf-8");
        InputStream uxmlStream = new ByteArrayInputStream(utf8);
        Commons.getParser().parse(uxmlStream, new LauncherDataDocumentHandler());
        xmlStream = null;
        parser = null;
        Runtime.getRuntime().gc();
        Log.log("getStaticData():OUT");
        return dh.getData();
    }

    /**
     * Returns the launcher data parsed as XML from record 1 of ILlive. When the store has no
     * records, it returns the defaults from config.xml without saving them and sets
     * firstExecution.
     */
    public static InstantLauncherData loadInstantLauncherData() throws RecordStoreException, ParserConfigurationException, SAXException, IOException
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(MAIN_STORE_NAME, true);
            InstantLauncherData data = null;

            // An empty store is treated as the application's first run.
            if (store.getNumRecords() == 0)
            {

                data = getStaticData();

                firstExecution = true;
            }
            else
            {
                // The only record ever added to this store is the first one, which RMS numbers 1.
                byte[] b = store.getRecord(1);
                InputStream is = new ByteArrayInputStream(b);

                SAXParser parser = Commons.getParser();
                LauncherDataDocumentHandler h = new LauncherDataDocumentHandler();
                parser.parse(is, h);

                data = h.getData();
                is = null;

                Runtime.getRuntime().gc();
            }

            return data;
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Writes the XML form of data as record 1 of ILlive, adding the record when the store is empty
     * and overwriting it otherwise.
     */
    public static void saveInstantLauncherData(InstantLauncherData data) throws RecordStoreException
    {
       
        RecordStore store = null;
        byte[] b;

        try
        {
            store = RecordStore.openRecordStore(MAIN_STORE_NAME, true);

            try
            {
                b = data.toXML().getBytes("utf-8");
            }
            catch (UnsupportedEncodingException uee)
            {
                // Falls back to the platform default encoding if the device lacks UTF-8.
                b = data.toXML().getBytes();
            }

            if (store.getNumRecords() == 0)
            {
                store.addRecord(b, 0, b.length);
            }
            else
            {
                store.setRecord(1, b, 0, b.length);
            }
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * The record layout is an int count followed by one 8-byte long per timer, so three timers
     * take 4 + 3*8 = 28 bytes.
     */
    public static void saveTimers(long[] timers) throws RecordStoreException, IOException
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(TIMER_STORE_NAME, true);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(b);
            dos.writeInt(timers.length);

            for (int i = 0; i < timers.length; i++)
            {
                dos.writeLong(timers[i]);
            }

            byte[] inf = b.toByteArray();
            b = null;
            dos = null;

            if (store.getNumRecords() == 0)
            {
                store.addRecord(inf, 0, inf.length);
            }
            else
            {
                store.setRecord(1, inf, 0, inf.length);
            }

            inf = null;
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Returns the array written by saveTimers, or null when ILtimer has no record; a stored count
     * of zero yields an empty array.
     */
    public static long[] loadTimers() throws RecordStoreException, IOException
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(TIMER_STORE_NAME, true);

            if (store.getNumRecords() != 0)
            {
                byte[] b = store.getRecord(1);
                InputStream is = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(is);

                // The leading count sizes the array, so the record must hold at least that many
                // longs or readLong throws EOFException.
                long[] timers = new long[dis.readInt()];

                for (int i = 0; i < timers.length; i++)
                {
                    timers[i] = dis.readLong();
                }

                return timers;
            }
            else
            {
                return null;
            }
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }

    }

    /**
     * Uses the same layout as saveTimers but with 4-byte ints, so three counters take 4 + 3*4 = 16
     * bytes.
     */
    public static void saveCounters(int[] counters) throws RecordStoreException, IOException
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(COUNT_STORE_NAME, true);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(b);
            dos.writeInt(counters.length);

            for (int i = 0; i < counters.length; i++)
            {
                dos.writeInt(counters[i]);
            }

            byte[] inf = b.toByteArray();
            b = null;
            dos = null;

            if (store.getNumRecords() == 0)
            {
                store.addRecord(inf, 0, inf.length);
            }
            else
            {
                store.setRecord(1, inf, 0, inf.length);
            }

            inf = null;
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Returns the counters written by saveCounters, or null when ILcount has no record.
     */
    public static int[] loadCounters() throws RecordStoreException, IOException
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(COUNT_STORE_NAME, true);

            if (store.getNumRecords() != 0)
            {
                byte[] b = store.getRecord(1);
                InputStream is = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(is);

                int[] counters = new int[dis.readInt()];

                for (int i = 0; i < counters.length; i++)
                {
                    counters[i] = dis.readInt();
                }

                return counters;
            }
            else
            {
                return null;
            }
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Checks free space in ILimages whatever useMain is, and returns true only when that space
     * strictly exceeds the raw image length; with 500 bytes available, a 500-byte image gives
     * false.
     */
    public static boolean canStore(byte[] img) throws RecordStoreException
    {
        int available = 0;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(IMAGE_STORE_NAME, true);
            available = store.getSizeAvailable();
            if (available > img.length)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Loads a bundled image from the /images/ folder of the application's resources; nothing is
     * read from RMS.
     */
    public static Image getAndCreateLocalImage(String name) throws IOException
    {
        return Image.createImage("/images/" + name);
    }

    /**
     * Reads /images/filename from the resources in 1024-byte chunks, saves the bytes under url in
     * the active image store and returns them. Any failure, including a missing resource, is
     * logged and yields null.
     */
    public static byte[] copyFromJARToRMS(String filename, String url)
    {
        byte[] data = null;

        try
        {
            InputStream is = classAnchor.getClass().getResourceAsStream("/images/" + filename);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int read;
            byte[] n = new byte[1024];
            while ((read = is.read(n)) != -1)
            {
                bos.write(n, 0, read);
            }
            is.close();
            data = bos.toByteArray();

            Storage.saveImage(url, data);
        }
        catch (Exception ex)
        {
            Log.log("Exception on: copyFromJARToRMS() " + filename + " " + url);
            Log.log(ex);
            data = null;
        }

        return data;
    }

    /**
     * Deletes the whole active image store; errors, such as the store not existing, are ignored.
     */
    public static void clearImages()
    {
        try
        {
            RecordStore.deleteRecordStore(getMainRecordStore());
        }
        catch (RecordStoreException ex)
        {
        }
    }

    /**
     * Deletes all seven stores, each in its own try block, so that one missing or still-open store
     * does not stop the rest from being deleted.
     */
    public static void clearAll()
    {

        try
        {
            RecordStore.deleteRecordStore(MAIN_STORE_NAME);
        }
        catch (Exception ex)
        {
        }
        try
        {
            RecordStore.deleteRecordStore(IMAGE_STORE_NAME);
        }
        catch (Exception ex)
        {
        }
        try
        {
            RecordStore.deleteRecordStore(IMAGE_STORE_NAME2);
        }
        catch (Exception ex)
        {
        }
        try
        {
            RecordStore.deleteRecordStore(COUNT_STORE_NAME);
        }
        catch (Exception ex)
        {
        }
        try
        {
            RecordStore.deleteRecordStore(TIMER_STORE_NAME);
        }
        catch (Exception ex)
        {
        }
        try
        {
            RecordStore.deleteRecordStore(SWITCH_STORE_NAME);
        }
        catch (Exception ex)
        {
        }
        try
        {
            RecordStore.deleteRecordStore(STORE_NAME_VERSION);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns the leading URL of every record in ILimages, or null when the store is empty or
     * reading fails; records in ILimages2 are not listed.
     */
    public static String[] listImages()
    {
        String[] av = null;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(IMAGE_STORE_NAME, true);

            RecordEnumeration re = store.enumerateRecords(null, null, false);
            Vector v = new Vector();

            while (re.hasNextElement() == true)
            {
                byte[] b = re.nextRecord();
                InputStream is = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(is);

                String strUrl = dis.readUTF();


                v.addElement(strUrl);

                dis = null;
                is = null;
                strUrl = null;
            }

            if (v.size() > 0)
            {
                av = new String[v.size()];
                v.copyInto(av);
            }
        }
        catch (Exception ex)
        {
            Log.log(ex);
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (RecordStoreNotOpenException ex)
                {
                    ex.printStackTrace();
                }
                catch (RecordStoreException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return av;
    }

    /**
     * Stores version as a single writeUTF record at ID 1 of ILversion.
     */
    public static void saveVersion(String version) throws RecordStoreException, IOException
    {
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore(STORE_NAME_VERSION, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(version);
            byte[] data = baos.toByteArray();
            dos = null;
            baos = null;

            if (store.getNumRecords() == 0)
            {

                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }

            data = null;
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Returns the string saved by saveVersion, or null when none is stored or reading fails;
     * errors are logged, not thrown.
     */
    public static String loadVersion()
    {
        String version = null;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(STORE_NAME_VERSION, true);

            if (store.getNumRecords() > 0)
            {
                byte[] data = store.getRecord(1);
                // Reads the 2-byte length and the modified UTF-8 bytes that writeUTF produced.
                version = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
            }
        }
        catch (Exception ex)
        {
            Log.log(ex);
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (RecordStoreNotOpenException ex)
                {
                    ex.printStackTrace();
                }
                catch (RecordStoreException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        return version;

    }

    /**
     * Reads the whole resource at path into a byte array in 1024-byte chunks. On any failure,
     * including a missing resource, it logs and returns null.
     */
    public static byte[] loadLocalResource(String path)
    {

        byte[] data = null;
        Log.log("Loading: " + path);

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream is = classAnchor.getClass().getResourceAsStream(path);
            byte[] n = new byte[1024];
            int read;
            while ((read = is.read(n)) != -1)
            {
                baos.write(n, 0, read);
            }
            is.close();

            return baos.toByteArray();
        }
        catch (Exception e)
        {
            Log.log("Error loading local resource");
            Log.log(e);
        }
        return data;

    }

    /**
     * Makes the inactive image store the active one. It flips useMain, stores the new value in
     * ILswitch as 1 for ILimages or 0 for ILimages2, then deletes the store that is now inactive.
     * Images written by saveImageOnSecondaryRecordStore thereby become the ones loadImage sees,
     * and the previously active store is dropped. On a first execution it only clears
     * firstExecution.
     */
    public static void switchRecordStore()
    {
        Log.log("Switching record store " + firstExecution);

        if (firstExecution == false)
        {

            // The flip must come first because getSecondaryRecordStore, used by
            // deleteSecondaryRecordStore below, derives its name from the new value.
            useMain = !useMain;

            RecordStore store = null;

            try
            {
                store = RecordStore.openRecordStore(SWITCH_STORE_NAME, true);

                byte[] data = new byte[1];

                data[0] = (byte) (useMain == true ? 1 : 0);

                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, 1);
                }
                else
                {
                    store.setRecord(1, data, 0, 1);
                }

                // Because the flag has already changed, the store deleted here is the one that was
                // active before this call.
                deleteSecondaryRecordStore();

            }
            catch (Throwable ex)
            {
                Log.log(ex);
            }
            finally
            {
                if (store != null)
                {
                    try
                    {
                        store.closeRecordStore();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }
        else
        {
            firstExecution = false;
        }
    }

    /**
     * Restores useMain at start-up from ILswitch: byte 1 selects ILimages, any other value selects
     * ILimages2, and an empty store selects ILimages.
     */
    public static void loadSwitchRecordStore()
    {

        RecordStore store = null;

        try
        {

            // With create=false, a missing ILswitch throws, and the catch below turns that into
            // the ILimages default.
            store = RecordStore.openRecordStore(SWITCH_STORE_NAME, false);

            if (store.getNumRecords() == 0)
            {
                useMain = true;

                Log.log("Using main RS as default");
            }
            else
            {
                byte[] b = store.getRecord(1);

                if (b[0] == 1)
                {
                    useMain = true;

                    Log.log("Using main RS (from store)");
                }
                else
                {
                    useMain = false;

                    Log.log("Using secondary RS");
                }
            }
        }
        catch (Throwable ex)
        {
            Log.log(ex);

            useMain = true;

            Log.log("Using main RS (from exception)");

        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }

    }

    /**
     * Name of the active image store, used by saveImage, loadImage, containsImage, deleteImage and
     * clearImages.
     */
    private static String getMainRecordStore()
    {
        if (useMain == true)
        {
            return IMAGE_STORE_NAME;
        }
        else
        {
            return IMAGE_STORE_NAME2;
        }
    }

    /**
     * Name of the inactive image store, always the opposite of getMainRecordStore.
     */
    private static String getSecondaryRecordStore()
    {
        if (useMain == true)
        {
            return IMAGE_STORE_NAME2;
        }
        else
        {
            return IMAGE_STORE_NAME;
        }
    }

    /**
     * Uses the same record format and replace-or-append rule as saveImage but writes to the
     * inactive store, so loadImage does not see the image until switchRecordStore flips useMain.
     */
    public static void saveImageOnSecondaryRecordStore(String url, byte[] data) throws RecordStoreException, IOException
    {
        RecordStore store = null;

        try
        {
            Log.log("2a: Saving on secondary storage");

            store = RecordStore.openRecordStore(getSecondaryRecordStore(), true);

            _filter.url = url;

            RecordEnumeration re = store.enumerateRecords(_filter, null, false);

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buf);
            out.writeUTF(url);
            out.writeInt(data.length);
            out.write(data);

            data = buf.toByteArray();

            if (re.hasNextElement() == true)
            {
                store.setRecord(re.nextRecordId(), data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }

            Log.log("2b: Saved on secondary storage");
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ex)
                {
                }
            }
        }
    }

    /**
     * Deletes the inactive image store; failures, such as the store not existing, are printed and
     * logged, never thrown.
     */
    private static void deleteSecondaryRecordStore()
    {
        try
        {
            Log.log("#1a: Deleting secondary recordstore");
            RecordStore.deleteRecordStore(getSecondaryRecordStore());
            Log.log("#1b: Secondary recordstore deleted");
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            Log.log("#1c: Can't delete secondary record store");
        }
    }

    // Matches records whose leading UTF string equals the given URL
    private static class ImageURLFilter implements RecordFilter
    {

        /**
         * The URL to match, assigned by each caller immediately before enumerateRecords.
         */
        public String url;

        /**
         * Reads only the record's leading writeUTF string and compares it with url. A record that
         * cannot be read that way is logged and does not match, and a null url matches nothing.
         */
        public boolean matches(byte[] bytes)
        {

            InputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            String strUrl = null;
            try
            {
                strUrl = dis.readUTF();
            }
            catch (IOException ioex)
            {
                Log.log(ioex);
                return false;
            }
            if (strUrl.equals(url) == true)
            {
                return true;
            }

            return false;
        }
    }
}
