/*
 * Static entry points that import a track stream according to its format. detectFileType opens the
 * URI at most twice: first to look for a doc.kml entry in a ZIP, then, if none is found, to let
 * TrackFormatDetector read the XML. parseKml and parseGpx run a fresh parser and turn its checked
 * exceptions into a -1 result. importKmz unpacks a ZIP, feeds doc.kml to parseKml and collects
 * numbered JPEG entries, which it attaches to the new track's POIs.
 */
package com.rallalix.gpstrk;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

class ImportHelper
{
    static long parseKml(InputStream is)
    {
        long trackId = -1;
        try {
            KmlParser p = new KmlParser();
            trackId = p.parse(is);
        }
        catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        return trackId;
    }

    static String detectFileType(Uri uri)
    {
        TrackManager manager = TrackManager.getInstance();
        String what = null;

        // See if it's a ZIP file (KMZ).
        InputStream is = null;
        try {
            is = manager.appContext.getContentResolver().openInputStream(uri);
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze = null;
            // A stream that isn't a ZIP yields either no entry or an IOException. In both cases
            // what stays null, and the XML check below runs.
            while ((ze = zis.getNextEntry()) != null) {
                TrackUtils.discardMessage(ze.toString());
                if (ze.getName().equals("doc.kml")) {
                    what = "kmz";
                    break;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                    is = null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Otherwise detect the format from the XML content.
        if (what == null) {
            try {
                is = manager.appContext.getContentResolver().openInputStream(uri);
                what = new TrackFormatDetector().detectFormat(is);
            }
            catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return what;
    }

    static long importKmz(InputStream is)
    {
        TrackManager manager = TrackManager.getInstance();
        long trackId = -1;
        // find matches anywhere in the entry name, so images/12.jpg yields key 12 from the first
        // group.
        Pattern imagePattern = Pattern.compile("images/([0-9]+).jpg");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 10];
        Map<Integer, byte[]> imageData = new HashMap<>();
        try {
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                TrackUtils.discardMessage(ze.toString());
                String name = ze.getName();
                if (name.equals("doc.kml")) {
                    // parseKml reads from zis, which stops at the end of this entry. continue then
                    // skips the image check for this entry.
                    trackId = ImportHelper.parseKml(zis);
                    continue;
                }
                Matcher matcher = imagePattern.matcher(name);
                if (matcher.find()) {
                    int imageId = Integer.parseInt(matcher.group(1));
                    baos.reset();
                    int count = -1;
                    // Reads the whole entry into baos; the reset above discards the previous
                    // image, and toByteArray gives each map value its own array.
                    while ((count = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, count);
                    }
                    imageData.put(imageId, baos.toByteArray());
                }
            }

            // Images are attached only after every entry has been read, so doc.kml may come before
            // or after them in the archive.
            if (0 <= trackId) {
                // Attach the images to the track's POIs in order.
                Counter counter = new Counter();
                manager.database.forEachPoi(
                        trackId,
                        new TrackDatabase.PoiVisitor() {
                            @Override
                            public boolean visit(Poi poi)
                            {
                                // counter.count is the image key looked up, and it rises once per
                                // POI visited. Consecutive POIs therefore take consecutive image
                                // numbers, and a POI without a matching image is left alone but
                                // still counted.
                                byte[] data = imageData.get(counter.count);
                                if (data != null && 0 < data.length) {
                                    poi.photo = data;
                                    if (!manager.database.updatePoi(poi, true)) {
                                        TrackUtils.logError("Failed to update POI photo.");
                                    }
                                }
                                counter.count++;
                                return true;
                            }
                        });
            }
        }
        catch (IOException e) {
            // An IOException partway through the archive still returns any id parseKml already
            // produced, possibly before all photos are attached.
            e.printStackTrace();
        }
        return trackId;
    }

    /**
     * Returns -1 when GpxParser throws; by then its transaction has ended without success.
     */
    static long parseGpx(InputStream is)
    {
        long trackId = -1;
        try {
            GpxParser p = new GpxParser();
            trackId = p.parse(is);
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return trackId;
    }
}
