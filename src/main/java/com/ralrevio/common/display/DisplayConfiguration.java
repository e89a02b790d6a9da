/*
 * Holds one display configuration: an ordered list of pages, global strings and sounds, a button
 * assignment and a free-form string map. It converts that state to and from JSON and encodes it
 * into a versioned binary layout. Every page mutation ends in hydrate(), which rebuilds
 * visiblePages, moves hidden pages behind visible ones and renumbers pages and elements, so
 * indexes always follow the latest change. Binary encoding first assigns binary keys to pages,
 * elements, strings and sounds, then writes bytes that read those keys. The file, stream and
 * raw-resource loaders all read text and parse it through fromJson and then populateFromJson.
 */
package com.ralrevio.common.display;

import android.content.res.Resources;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DisplayConfiguration holds everything for a Wahoo Display Configuration.
 * 
 * DisplayConfiguration can be saved to JSON using toJson() and restored using fromJson().
 * 
 */
public class DisplayConfiguration {
    /**
     * Stored as a page's sound binary key when its sound key matches neither a system sound nor
     * any global sound during version-3 key assignment.
     */
    private static final int WF_DISPLAY_INVALID_KEY = 255;

    private static final Logger L = new Logger("DisplayConfiguration");

    /**
     * Replaced whole by populateFromJson; the binary encoders read its codes by button position.
     */
    private DisplayButtonCfg buttons = new DisplayButtonCfg();

    private String id;

    private String name;

    /**
     * setCustom never stores a null value, because a null removes the key; toJson writes the map
     * as a JSON object under "custom".
     */
    private Map<String, String> custom = new HashMap<String, String>();

    /**
     * Master page list. After each hydrate, visible pages come first and hidden pages last, and
     * page and element indexes follow that order. getPages returns this same list, so edits made
     * through it skip hydrate.
     */
    private final List<DisplayPage> pages = new ArrayList<DisplayPage>();

    /**
     * Global sounds. Version-3 encoding gives each one a system or global binary key, and page
     * sound keys are resolved against them.
     */
    private final List<DisplayObject> sounds = new ArrayList<DisplayObject>();

    /**
     * Global strings. They are keyed like sounds, and string elements whose key matches one get
     * that shared key.
     */
    private final List<DisplayObject> strings = new ArrayList<DisplayObject>();

    /**
     * When pages are modified don't make any changes directly to the visiblePages or pages in memory. Instead modify
     * the underlying pages, and then call hydrate(). hydrate() will then create a pristine list of visiblePages and
     * pages.
     */
    private final List<DisplayPage> visiblePages = new ArrayList<DisplayPage>();

    /**
     * Default constructor.
     */
    public DisplayConfiguration() {}

    /**
     * Constructs a DisplayConfiguration with the given id.
     * 
     * @param id
     */
    public DisplayConfiguration(String id) {
        // The id must be non-null before binary encoding, because both encoders call getBytes on
        // it.
        this.id = id;
    }

    /**
     * Adds a page to the document at the END. See insertPage(page, atIndex) to add at specific index.
     * 
     * @param page
     */
    public void addPage(DisplayPage page) {
        L.d("addPage");

        // contains relies on equals, so an equal page is rejected with an AssertionError and the
        // list is left unchanged.
        if (pages.contains(page)) {
            throw new AssertionError("Page already exists. Duplicates not permitted");
        }

        pages.add(page);

        // hydrate reorders the list, so the page ends up last among visible pages, ahead of any
        // hidden ones. Example: [V0, H0] plus visible V1 becomes [V0, V1, H0].
        hydrate();
    }

    /**
     * Keys must be assigned first because the page, element and section encoders read them.
     * Unknown versions log an error and use the version-3 keys and layout, but the version byte
     * written is still the value passed in. For example, version 7 produces a version-3 body that
     * starts with byte 7.
     */
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        L.i("binaryRepresentationForVersion", version);

        switch (version) {
            case 3:
                assignBinaryKeysForVersion3orHigher();
                return binaryRepresentationForVersion3(version);

            case 2:
            case 1:
                assignBinaryKeysForVersion1or2();
                return binaryRepresentationForVersion1or2(version);

            default:
                L.e("binaryRepresentationForVersion unrecognized version", version, "Using version3");
                assignBinaryKeysForVersion3orHigher();
                return binaryRepresentationForVersion3(version);
        }
    }

    /**
     * Removes all pages.
     */
    public void clearPages() {
        L.d("clearPages");
        // hydrate still runs on the empty list so that visiblePages is cleared too.
        pages.clear();

        hydrate();
    }

    /**
     * Removes all visible pages.
     */
    public void clearVisiblePages() {
        L.d("clearVisiblePages");
        // This loop reads visiblePages while removing from pages, which are separate lists, so
        // iteration is not disturbed; hidden pages remain.
        for (DisplayPage page : getVisiblePages()) {
            pages.remove(page);
        }

        hydrate();
    }

    /**
     * Returns all elements on all pages with the given updateKey.
     * 
     * @param updateKey
     * @return elements
     */
    public List<DisplayElement> findElementsWithUpdateKey(String updateKey) {
        // Results follow page order, so elements on visible pages come before those on hidden
        // ones.
        List<DisplayElement> list = new ArrayList<DisplayElement>();

        for (DisplayPage page : pages) {
            list.addAll(page.findElementsWithUpdateKey(updateKey));
        }

        return list;
    }

    /**
     * @return the buttonCfg
     */
    public DisplayButtonCfg getButtonCfg() {
        return buttons;
    }

    public String getCustom(String key) {
        return custom.get(key);
    }

    public DisplaySound getDisplaySound(String soundKey) {
        // Global sounds are searched first and the first key match wins; only when none matches is
        // the key tried as a system sound.
        for (DisplayObject obj : sounds) {
            if (obj.getKey().equals(soundKey)) {
                return (DisplaySound) obj;
            }
        }

        // System sound
        DisplaySystemSoundKey dsSK = DisplaySystemSoundKey.fromString(soundKey);
        // A system match builds a new DisplaySound on every call; it is not added to sounds.
        if (dsSK != null && dsSK != DisplaySystemSoundKey.UNKNOWN) {
            DisplaySound dsS = new DisplaySound();
            dsS.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
            dsS.setBinaryKey(dsSK.getCode());
            return dsS;
        }

        return null;
    }

    /**
     * @param updateKey
     * @return
     * @deprecated Use findElementsWithUpdateKey(updateKey) instead.
     */
    @Deprecated
    public List<DisplayElement> getElementsForKey(String updateKey) {
        return findElementsWithUpdateKey(updateKey);
    }

    public List<DisplayPage> getHiddenPages() {
        // Built fresh on each call from the hidden flags, not cached.
        List<DisplayPage> list = new ArrayList<DisplayPage>();

        for (DisplayPage page : pages) {
            if (page.isHidden()) {
                list.add(page);
            }
        }
        return list;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the page at the specified index.
     * 
     * @param index
     * @return
     */
    public DisplayPage getPage(int index) {
        // An out-of-range index is logged and yields null instead of an exception.
        try {
            return pages.get(index);
        } catch (IndexOutOfBoundsException e) {
            L.e("getPage", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the page with the given key.
     * 
     * @param key
     * @return
     */
    public DisplayPage getPage(String key) {
        // Linear scan that returns the first page with an equal key.
        for (DisplayPage page : pages) {
            if (page.getKey().equals(key)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Returns the total number of pages (including hidden).
     * 
     * @return the pageCount
     */
    public int getPageCount() {
        return pages.size();
    }

    /**
     * @return the pages
     */
    public List<DisplayPage> getPages() {
        return pages;
    }

    /**
     * @return the visible pages
     */
    public List<DisplayPage> getVisiblePages() {
        // This list is refilled in place by hydrate, so a held reference stays the same object
        // while its contents change.
        return visiblePages;
    }

    /**
     * Inserts the page at the specified index. See addPage(page) to add at the end.
     * 
     * @param page
     * @param atIndex
     */
    public void insertPage(DisplayPage page, int atIndex) {
        L.d("insertPage", atIndex);

        if (pages.contains(page)) {
            throw new AssertionError("Page already exists. Duplicates not permitted");
        }

        // atIndex must be between 0 and size, or List.add throws. hydrate may then move the page.
        // Example: [V0, V1, H0] with visible V2 inserted at 3 gives [V0, V1, H0, V2], which
        // becomes [V0, V1, V2, H0].
        pages.add(atIndex, page);

        hydrate();
    }

    /**
     * Moves a page to the specified index.
     * 
     * @param page the page to move
     * @param atIndex - the index to place the page at
     * @return true if page found, false if not
     */
    public boolean movePage(DisplayPage page, int atIndex) {
        L.d("movePage", page, atIndex);

        if (pages.contains(page)) {
            // The removal happens first, so atIndex refers to the shortened list. Example: moving
            // A to 2 in [A, B, C] gives [B, C, A]. hydrate may still move it across the
            // visible/hidden boundary.
            pages.remove(page);
            pages.add(atIndex, page);

            hydrate();

            return true;
        } else {
            L.e("movePage page not found", page);
            return false;
        }
    }

    /**
     * @param obj
     */
    public void populateFromJson(JSONObject obj) {
        // Pages, strings and sounds are appended to whatever is already held, while buttons, id
        // and name are replaced; a missing id or name becomes an empty string. If a JSONException
        // stops parsing partway, items already added remain and hydrate is skipped.
        try {
            buttons = DisplayJsonHelper.buttons(obj);

            id = obj.optString("id", "");
            name = obj.optString("name", "");

            custom = DisplayJsonHelper.queryMap(obj, "custom", custom);

            if (obj.has("pages")) {
                JSONArray array = obj.getJSONArray("pages");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject objP = array.getJSONObject(i);
                    DisplayPage page = DisplayPage.fromJson(objP);
                    // A page that fails to parse aborts the rest of the load through the
                    // JSONException handler.
                    if (page != null) {
                        pages.add(page);
                    } else {
                        throw new JSONException("fromJson DisplayPage.fromJson FAILED");
                    }
                }
            }

            if (obj.has("strings")) {
                JSONArray array = obj.getJSONArray("strings");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject objS = array.getJSONObject(i);
                    DisplayGlobalString global = DisplayGlobalString.fromJson(objS);
                    strings.add(global);
                }
            }

            if (obj.has("sounds")) {
                JSONArray array = obj.getJSONArray("sounds");

                for (int i = 0; i < array.length(); i++) {
                    JSONObject objS = array.getJSONObject(i);
                    DisplaySound sound = DisplaySound.fromJson(objS);
                    sounds.add(sound);
                }
            }

            // Reorders the loaded pages visible-first and assigns indexes, so JSON page order is
            // kept only within each group.
            hydrate();
        } catch (JSONException e) {
            L.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
            return;
        }
    }

    /**
     * Removes a page.
     * 
     * @param page
     */
    public void removePage(DisplayPage page) {
        // page must be non-null because it is dereferenced for logging. Removing a page that is
        // not present changes nothing but still rehydrates.
        L.d("removePage", page.getPageIndex());

        pages.remove(page);

        hydrate();
    }

    /**
     * Removes a page at the specified index.
     * 
     * @param index
     */
    public void removePage(int index) {
        L.d("removePage", index);

        // List.remove(int) throws for an index outside 0..size-1.
        pages.remove(index);

        hydrate();
    }

    /**
     * Returns this so that calls can be chained; a null value deletes the key.
     */
    public DisplayConfiguration setCustom(String key, String value) {
        if (value != null) {
            custom.put(key, value);
        } else {
            custom.remove(key);
        }

        return this;
    }

    /**
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @param name
     * @return
     */
    public DisplayConfiguration setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Set a page with the given index to hidden. Recall pages are sorted and visible pages show up first, hidden pages
     * go to the end.
     * 
     * @param pageIndex
     * @param hidden
     * @return true if page found, false if not
     */
    public boolean setPageHidden(int pageIndex, boolean hidden) {
        // pageIndex is a position in pages as of the last hydrate. Hiding moves the page to the
        // end, so its index changes. Example: hiding index 0 in [A, B, C] gives [B, C, A], and A
        // is now at index 2.
        DisplayPage page = getPage(pageIndex);

        if (page != null) {
            // hydrate runs only when the flag actually changes.
            if (page.isHidden() != hidden) {
                page.setHidden(hidden);

                hydrate();
            }

            return true;
        } else {
            L.e("setPageHidden page not found", pageIndex);
            return false;
        }
    }

    /**
     * Writes the keys that populateFromJson reads back: buttons, id, name, pages, strings, sounds
     * and custom. Returns null if any put fails with a JSONException.
     */
    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("buttons", buttons.toJson());
            obj.put("id", id);
            obj.put("name", name);

            JSONArray pa = new JSONArray();
            for (DisplayPage p : pages) {
                pa.put(p.toJson());
            }
            ;
            obj.put("pages", pa);

            JSONArray sa = new JSONArray();
            for (DisplayObject s : strings) {
                sa.put(s.toJson());
            }
            ;
            obj.put("strings", sa);

            JSONArray so = new JSONArray();
            for (DisplayObject s : sounds) {
                so.put(s.toJson());
            }
            ;
            obj.put("sounds", so);

            JSONObject custObj = new JSONObject();
            for (Map.Entry<String, String> entry : custom.entrySet()) {
                custObj.put(entry.getKey(), entry.getValue());
            }
            obj.put("custom", custObj);

            return obj;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Produces compact JSON text through JSONObject.toString.
     */
    public String toJsonStr() {
        JSONObject jsonObj = toJson();
        return jsonObj.toString();
    }

    /**
     * Valid only for STRINGS or SOUNDS; other sections throw an AssertionError. An object whose
     * key maps to a positive system code gets the SYSTEM source and that code. The others get
     * GLOBAL and numbers counted from 1 in list order, and a repeated key reuses its first number.
     * Example: keys [a, systemKey, b, a] give 1, the system code, 2 and 1, and the returned map is
     * {a: 1, b: 2}.
     */
    private Map<String, Integer> assignBinaryKeysForSection(DisplaySection section) {
        // Assign Binary Keys for this section ...

        List<DisplayObject> objects = null;
        switch (section) {
            case WF_DISPLAY_SECTION_STRINGS:
                objects = strings;
                break;
            case WF_DISPLAY_SECTION_SOUNDS:
                objects = sounds;
                break;
            case WF_DISPLAY_SECTION_PAGES:
            case WF_DISPLAY_SECTION_BUTTONS:
            case WF_DISPLAY_SECTION_BITMAPS:
                throw new AssertionError(section.name());
            default:
                break;
        }

        Map<String, Integer> custKeys = new HashMap<String, Integer>();
        // The counter advances only for new custom keys, so custom keys are dense from 1 upward.
        int binaryKey = 1;
        for (DisplayObject obj : objects) {

            Integer sK = null;
            switch (section) {
                case WF_DISPLAY_SECTION_STRINGS:
                    sK = DisplaySystemStringKey.fromString(obj.getKey()).getCode();
                    break;
                case WF_DISPLAY_SECTION_SOUNDS:
                    sK = DisplaySystemSoundKey.fromString(obj.getKey()).getCode();
                    break;
                case WF_DISPLAY_SECTION_PAGES:
                case WF_DISPLAY_SECTION_BUTTONS:
                case WF_DISPLAY_SECTION_BITMAPS:
                    throw new AssertionError(section.name());
                default:
                    break;
            }

            // A positive code marks a system key; any other result makes the object a custom one.
            if (sK > 0) {
                // System String!

                obj.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
                obj.setBinaryKey(sK);
            } else {
                // Custom String...

                Integer existingKey = custKeys.get(obj.getKey());
                if (existingKey != null) {
                    // Duplicate key

                    obj.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                    obj.setBinaryKey(existingKey);
                } else {
                    obj.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                    obj.setBinaryKey(binaryKey);

                    custKeys.put(obj.getKey(), obj.getBinaryKey());

                    binaryKey++;
                }
            }
        }

        return custKeys;
    }

    /**
     * Pages are numbered from 0 in list order, and element numbers restart at 0 on each page. Both
     * are held in a byte. Strings and sounds get no keys in this layout.
     */
    private void assignBinaryKeysForVersion1or2() {
        byte pageBinaryKey = 0;

        for (DisplayPage page : pages) {
            page.setBinaryKey(pageBinaryKey++);

            byte elementBinaryKey = 0;
            for (DisplayElement element : page.getAllElements()) {
                element.setBinaryKey(elementBinaryKey++);
            }
        }
    }

    /**
     * Version-3 keys: global strings and sounds are keyed first, then pages from 0. A page's sound
     * resolves to a system code, then to a global key, and otherwise to INVALID with 255. An
     * element resolves to a system string, then to a global string, and otherwise to DEFAULT with
     * a per-page counter. Example: elements [systemKey, globalTitle, x, y] get SYSTEM code, GLOBAL
     * key, DEFAULT 0 and DEFAULT 1.
     */
    private void assignBinaryKeysForVersion3orHigher() {
        // Binary Key Assignment!
        //
        // Assign Binary Keys for both Strings and Sounds
        // Note: Strings and Sounds are first class objects (source/binaryKey) in their own right.
        //

        Map<String, Integer> custKeysForStrings = assignBinaryKeysForSection(DisplaySection.WF_DISPLAY_SECTION_STRINGS);
        // Both maps must exist before the page loop because page sounds and string elements are
        // looked up in them.
        Map<String, Integer> custKeysForSounds = assignBinaryKeysForSection(DisplaySection.WF_DISPLAY_SECTION_SOUNDS);

        // Assign Binary Keys for Pages and Elements...

        int pageBinaryKey = 0;
        for (DisplayPage page : pages) {
            page.setBinaryKey(pageBinaryKey++);

            // Sound for this page...
            DisplaySystemSoundKey sSK = DisplaySystemSoundKey.fromString(page.getSoundKey());
            if (sSK != DisplaySystemSoundKey.UNKNOWN) {
                // System Sound
                Integer sK = sSK.getCode();
                page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
                page.setSoundBinaryKey(sK);
            } else {
                Integer cK = custKeysForSounds.get(page.getSoundKey());
                if (cK != null) {
                    // Custom Sound
                    page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                    page.setSoundBinaryKey(cK);
                } else {
                    // Invalid Sound
                    page.setSoundSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_INVALID);
                    page.setSoundBinaryKey(DisplayConfiguration.WF_DISPLAY_INVALID_KEY);
                }
            }

            // The DEFAULT counter restarts on each page and advances only when an element falls
            // through to DEFAULT.
            int elementBinaryKey = 0;
            for (DisplayElement element : page.getAllElements()) {

                DisplaySystemStringKey dsSK = DisplaySystemStringKey.fromString(element.getKey());
                if (dsSK != DisplaySystemStringKey.UNKNOWN) {
                    // System String

                    Integer sK = dsSK.getCode();
                    element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_SYSTEM);
                    element.setBinaryKey(sK);
                } else {
                    Integer cK = null;
                    // Only DisplayElementString elements may take a global string key; other
                    // elements with a non-system key always end up as DEFAULT.
                    if (element instanceof DisplayElementString) {
                        cK = custKeysForStrings.get(element.getKey());
                    }

                    if (cK != null) {
                        // Custom String
                        element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_GLOBAL);
                        element.setBinaryKey(cK);
                    } else {
                        // Default String

                        element.setSource(DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT);
                        element.setBinaryKey(elementBinaryKey);

                        elementBinaryKey++;
                    }
                }
            }
        }
    }

    /**
     * A section is written as its code byte, then the payload length and the count, each through
     * Encode.uint16_LE, then the payload. The count includes only objects whose encoding is
     * non-null. An empty list, or a section with no list here such as BITMAPS, yields zero bytes.
     * Example: two strings encoding to 3 and 4 bytes give a length of 7 and a count of 2.
     */
    private byte[] binaryRepresenstationForSection(DisplaySection section, int version) throws Exception {

        List<DisplayObject> objects = null;
        switch (section) {
            case WF_DISPLAY_SECTION_STRINGS:
                objects = strings;
                break;
            case WF_DISPLAY_SECTION_SOUNDS:
                objects = sounds;
                break;
            default:
                break;
        }

        int count = 0;
        ByteArrayOutputStream sectionStream = new ByteArrayOutputStream();
        if (objects != null && !objects.isEmpty()) {
            for (DisplayObject obj : objects) {
                byte[] byteA = obj.binaryRepresentationForVersion(version);
                if (byteA != null) {
                    count++;
                    sectionStream.write(byteA);
                }
            }
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // section
        // lenBytes
        // count
        // binaryRepresenstation
        if (objects != null && !objects.isEmpty()) {
            stream.write(section.getCode());
            stream.write(Encode.uint16_LE(sectionStream.size()));
            stream.write(Encode.uint16_LE(count));
            stream.write(sectionStream.toByteArray());
        }

        return stream.toByteArray();
    }

    /**
     * Layout: byte 1, the id length, the id bytes from getBytes, then 4 followed by the four
     * button codes NE, NW, SE and SW, then the page count and each page's encoding. write(int)
     * keeps only the low 8 bits, so each length and count takes one byte.
     */
    private byte[] binaryRepresentationForVersion1or2(int version) throws Exception {

        byte[] id = this.id.getBytes();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        stream.write(1);
        stream.write(id.length);
        stream.write(id);

        // ButtonCfg
        stream.write(4);
        stream.write(buttons.getCode(DisplayButtonPosition.NORTH_EAST));
        stream.write(buttons.getCode(DisplayButtonPosition.NORTH_WEST));
        stream.write(buttons.getCode(DisplayButtonPosition.SOUTH_EAST));
        stream.write(buttons.getCode(DisplayButtonPosition.SOUTH_WEST));

        // pages
        stream.write(pages.size());
        for (DisplayPage page : pages) {
            stream.write(page.binaryRepresentationForVersion(version));
        }

        return stream.toByteArray();
    }

    /**
     * Layout: the version byte, the id length and id bytes, then 5 followed by five button codes
     * ending with SCREEN, then the page count and pages, then the strings, sounds and bitmaps
     * sections. Each section is omitted when empty, and the bitmaps section always is, because no
     * list is mapped to it.
     */
    private byte[] binaryRepresentationForVersion3(int version) throws Exception {

        L.d("binaryRepresentationForVersion3");

        byte[] dcId = id.getBytes();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Version
        stream.write(version);

        // DcId
        stream.write(dcId.length);
        stream.write(dcId);

        // ButtonCfg
        stream.write(new byte[] {
                5,
                buttons.getCode(DisplayButtonPosition.NORTH_EAST),
                buttons.getCode(DisplayButtonPosition.NORTH_WEST),
                buttons.getCode(DisplayButtonPosition.SOUTH_EAST),
                buttons.getCode(DisplayButtonPosition.SOUTH_WEST),
                buttons.getCode(DisplayButtonPosition.SCREEN)
        });

        // Pages
        stream.write(pages.size());
        // Logs the page count byte in hex.
        L.i("binaryRepresentationForVersion3 PAGE#", byteToHexString((byte) pages.size()));
        for (DisplayPage page : pages) {
            stream.write(page.binaryRepresentationForVersion(version));
        }

        // Strings
        stream.write(binaryRepresenstationForSection(DisplaySection.WF_DISPLAY_SECTION_STRINGS, version));

        // Sounds
        stream.write(binaryRepresenstationForSection(DisplaySection.WF_DISPLAY_SECTION_SOUNDS, version));

        // Bitmaps
        stream.write(binaryRepresenstationForSection(DisplaySection.WF_DISPLAY_SECTION_BITMAPS, version));

        return stream.toByteArray();
    }

    /**
     * Hydrate rebuilds the visiblePages list and reorders pages so that visible pages come first and hidden pages
     * last, then re-indexes pages and elements. Don't modify visiblePages directly; modify pages and call hydrate().
     */
    private void hydrate() {
        // Element indexes run across all pages rather than restarting per page, and a group's
        // children are numbered right after the group with that group as parent. Example: page0
        // [E, G{g1, g2}] and page1 [F] give E=0, G=1, g1=2, g2=3, F=4. The relative order inside
        // the visible and hidden groups is kept.
        L.v("hydrate");

        if (pages != null) {
            visiblePages.clear();

            List<DisplayPage> hiddenPages = new ArrayList<DisplayPage>();

            for (DisplayPage p : pages) {
                if (p.isHidden()) {
                    hiddenPages.add(p);
                } else {
                    visiblePages.add(p);
                }
            }

            // The list is rebuilt in place because the field is final and getPages hands out this
            // same list.
            pages.clear();
            pages.addAll(visiblePages);
            pages.addAll(hiddenPages);

            int elementIndex = 0;

            // Hydrate Pages
            for (int i = 0; i < pages.size(); i++) {
                DisplayPage page = pages.get(i);
                page.hydrate(i);

                // hydrate elements on this page.
                for (DisplayElement e : page.getElements()) {
                    e.hydrate(elementIndex++, page, null);

                    if (e instanceof DisplayElementGroup) {
                        DisplayElementGroup dEG = (DisplayElementGroup) e;
                        for (DisplayElement g : dEG.getElements()) {
                            g.hydrate(elementIndex++, page, dEG);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a DisplayConfiguration read from the given JSON file.
     * 
     * @param jsonFileObj
     * @return
     */
    public static DisplayConfiguration fromFile(File jsonFileObj) {

        L.d("fromFile");

        FileInputStream anInputStream;
        try {
            anInputStream = new FileInputStream(jsonFileObj);
            // A missing file is logged and yields null; otherwise the result of fromStream is
            // returned.
            return fromStream(anInputStream);
        } catch (FileNotFoundException e) {
            L.e("fromFile", e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    public static DisplayConfiguration fromJson(JSONObject obj) {
        // Always returns a configuration; parse errors inside populateFromJson are only logged, so
        // the result may be partly filled.
        DisplayConfiguration cfg = new DisplayConfiguration();
        cfg.populateFromJson(obj);
        return cfg;
    }

    public static DisplayConfiguration fromJson(String jsonStr) {
        L.d("fromJsonString");

        try {
            // Returns null only when the text is not a JSON object.
            JSONObject obj = new JSONObject(jsonStr);
            return fromJson(obj);
        } catch (JSONException e) {
            L.e("fromJsonString " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @param resources
     * @param rawResourceId - R.raw.
     * @return
     */
    public static DisplayConfiguration fromRawResource(Resources resources, int rawResourceId) {
        // The stream is closed after parsing, and a failure to close is ignored.
        InputStream is = resources.openRawResource(rawResourceId);

        DisplayConfiguration dC = fromStream(is);

        try {
            is.close();
        } catch (IOException e) {
        }

        return dC;
    }

    /**
     * Returns a DisplayConfiguration from the given inputStream.
     * 
     * @param inputStream
     * @return
     */
    public static DisplayConfiguration fromStream(InputStream inputStream) {
        L.d("fromSteam");

        try {
            // Lines are joined with no separator. Line breaks between JSON tokens count only as
            // whitespace, so the parse is unchanged. Decoding uses the platform default charset,
            // and an IOException yields null.
            InputStreamReader is = new InputStreamReader(inputStream);
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(is);
            String read = br.readLine();

            while (read != null) {
                sb.append(read);
                read = br.readLine();
            }

            return fromJson(sb.toString());
        } catch (IOException e) {
            L.e("fromStream " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Example: {0x0A, 0xFF} gives "0A FF " with a trailing space; a null array gives "null".
     */
    private static String bytesToHexString(byte[] bytes) {
        if (bytes != null) {
            StringBuilder str = new StringBuilder();
            for (byte b : bytes) {
                str.append(byteToHexString(b)).append(" ");
            }
            return str.toString();
        }
        return "null";
    }

    private static String byteToHexString(byte val) {
        // Formatter adds 256 to negative byte values, so -1 prints as "FF" and 10 as "0A".
        return String.format("%02X", val);
    }

    @Override
    public String toString() {
        // The count includes hidden pages.
        return "DisplayConfiguration [id=" + id + ", pages=" + pages.size() + "]";
    }
}
