/*
 * Base ArrayAdapter for lists of MediaItem subclasses that can interleave section-header rows,
 * index sections for fast scrolling, and keep per-item selection. Constructors fill the adapter
 * once. Lists at least getPageSize() long pass through withSectionHeaders and are indexed by
 * header rows with buildSectionIndex, while shorter lists are added unchanged and indexed by sort
 * key with buildSectionIndexFromKeys. Both builders fill sectionIndex and the sorted sectionNames,
 * which getSections and getPositionForSection read. Selection is stored on the items, so the
 * selection helpers scan every row, and row positions count header rows too.
 */
package com.sysatra.lithiumplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.sysatra.lithiumplayer.model.MediaItem;
import com.sysatra.lithiumplayer.model.MediaList;
import com.sysatra.lithiumplayer.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class ItemListAdapter<T extends MediaItem> extends ArrayAdapter implements SectionIndexer{

    /**
     * Maps a section name to the row where it starts; when a name occurs more than once, the later
     * row wins because put overwrites the earlier entry.
     */
    private HashMap<String, Integer> sectionIndex;
    /**
     * Keys of sectionIndex in String natural order, so a section index from the fast scroller
     * selects names alphabetically, not in row order.
     */
    private String[] sectionNames;

    /**
     * Threshold for inserting headers; subclasses can replace it by overriding getPageSize.
     */
    public int pageSize = 30;

    /**
     * True only when headers were inserted and the list is not a folder list; subclasses read it
     * to decide how header rows are drawn.
     */
    protected boolean paged = true;

    private int selectedIndex = 0;

    protected LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public ItemListAdapter(Context context, int resource) {
        super (context, resource);
        inflater = LayoutInflater.from(context);

        // The adapter is still empty here, so getCount() is 0 and paged ends false for any
        // positive page size.
        paged = getCount() >= getPageSize();
    }

    protected int getPageSize(){
        return pageSize;
    }

    public void setPaged(boolean paged) {
        // Paging can only be switched on when the list is long enough; the redraw lets header rows
        // switch between their paged and unpaged views.
        this.paged = paged && getCount() >= getPageSize();
        notifyDataSetChanged();
    }

    public boolean isPaged() {
        return paged;
    }


    public ItemListAdapter(Context context, List<T> items) {
        super(context, 0);

        inflater = LayoutInflater.from(context);

        if (items != null && items.size() > 0) {

            // The type of the first item alone decides whether the whole list is treated as
            // folders.
            final boolean isFolder = MediaItem.MediaType.FOLDER.equals(items.get(0).getType());

            if (items.size() >= getPageSize()) {
                super.addAll(withSectionHeaders(items));
                // getCount() now includes the inserted headers, e.g. 30 tracks in 3 sections give
                // 33 rows, so paged is true unless this is a folder list.
                paged = !isFolder && getCount() >= pageSize;
                buildSectionIndex();
            } else {
                super.addAll(items);
                paged = false;
                buildSectionIndexFromKeys();
            }
        }
    }

    public ItemListAdapter(Context context, MediaList<T> items) {
        super(context, 0);

        inflater = LayoutInflater.from(context);

        if (items != null && items.getItems().size() > 0) {

            List<T> itemList = items.getItems();

            final boolean isFolder = MediaItem.MediaType.FOLDER.equals(itemList.get(0).getType());

            if (itemList.size() >= getPageSize()) {
                super.addAll(withSectionHeaders(itemList));
                paged = !isFolder && items != null && itemList.size() >= getPageSize();
                buildSectionIndex();
            } else {
                super.addAll(items.getItems());
                paged = false;
                buildSectionIndexFromKeys();
            }

        } else {
            // A null or empty list leaves the adapter empty, and the index builder then produces
            // an empty map and an empty names array.
            paged = false;
            buildSectionIndexFromKeys();
        }
    }

    public ItemListAdapter(Context context, MediaList<T> items, boolean addHeaders) {
        super(context, 0);

        inflater = LayoutInflater.from(context);

        // Folder detection falls back to false for a null or empty list, but both branches below
        // still call items.getItems(), so items must not be null.
        final boolean isFolder = items != null && items.getItems().size() > 0 ? MediaItem.MediaType.FOLDER.equals(items.getItems().get(0).getType()) : false;


        // Here the caller decides on header insertion regardless of list length; paged still
        // requires the raw item count to reach the page size.
        if (addHeaders) {
            super.addAll(withSectionHeaders(items.getItems()));
            paged = !isFolder && items != null && items.getItems().size() >= getPageSize();
            buildSectionIndex();
        }else{
            super.addAll(items.getItems());
            paged = false;
            buildSectionIndexFromKeys();
        }
    }


    public List<T> getAllItems() {
        List<T> result = new ArrayList<T>();

        for (int i = 0; i < getCount(); i++) {
            result.add(getItemAt(i));
        }

        return result;
    }

    public List<T> getSelectedItems() {
        List<T> result = new ArrayList<T>();

        for (int i = 0; i < getCount(); i++) {
            if (getItemAt(i).isSelected()) {
                result.add(getItemAt(i));
            }
        }

        return result;
    }

    /**
     * getSelectedItems returns a separate list, so removing rows does not disturb this loop;
     * ArrayAdapter.remove deletes the first equal element.
     */
    public void removeSelected(){
        for (T t : getSelectedItems()){
            remove(t);
        }
    }
    public void clearSelection() {
        for (int i = 0; i < getCount(); i++) {
            getItemAt(i).setSelected(false);
        }
        // Selection is stored on the items, so the list must be redrawn for highlighted rows to
        // clear.
        super.notifyDataSetChanged();
    }



    protected abstract String getSectionName(T item);

    /**
     * Indexes row 0 and every header row by title, so with headers inserted each section name
     * points at its header row and the first row is always indexed.
     */
    protected void buildSectionIndex(){
        sectionIndex = new HashMap<String, Integer>();

        for (int i = 0; i < getCount(); i ++){
            final T item = getItemAt(i);
            if (i == 0 || MediaItem.MediaType.SECTION_HEADER.equals(item.getType()) ){
                sectionIndex.put(item.getTitle(), i);
            }
        }
        sectionNames = new String[sectionIndex.size()];
        int i = 0;
        final List <String> keys = new ArrayList<String>();
        keys.addAll(sectionIndex.keySet());
        Collections.sort(keys);
        for (String sectionName : keys){
            sectionNames[i] = sectionName;
            i++;
        }

    }

    protected void buildSectionIndexFromKeys(){
        sectionIndex = new HashMap<String, Integer>();

        for (int i = 0; i < getCount(); i ++){
            final T item = getItemAt(i);
            if (i == 0 || !getItemAt(i - 1).getSortKey().equals(item.getSortKey()) ){
            }
            // Every row is put under its sort key, so a key shared by rows 3 to 7 ends up mapped
            // to row 7.
            sectionIndex.put(getItemAt(i).getSortKey(), i);
        }
        sectionNames = new String[sectionIndex.size()];
        int i = 0;
        final List <String> keys = new ArrayList<String>();
        keys.addAll(sectionIndex.keySet());
        Collections.sort(keys);
        for (String sectionName : keys){
            sectionNames[i] = sectionName;
            i++;
        }

    }


    @Override
    public int getPositionForSection(int i) {
        // Indices past the end are clamped to the last name, e.g. 40 with 26 names reads name 25,
        // whose start row the map then returns.
        return sectionIndex.get(sectionNames[Math.min(i, sectionNames.length - 1)]);
    }

    @Override
    public int getSectionForPosition(int i) {
        return 1;
    }


    @Override
    public Object[] getSections() {
        return sectionNames;
    }


    public abstract List<Track> getSelectedTracks();

    public abstract List<Track> getAllTracks();

    public abstract void selectAll();

    public ArrayList<T> getItemList(){
        final ArrayList<T> result = new ArrayList<T>();

        for (int i = 0; i < getCount(); i++){
            result.add(getItemAt(i));
        }

        return result;
    }

    public int getSelectedCount() {
        int result = 0;
        for (int i = 0; i < getCount(); i++) {
            if (getItemAt(i).isSelected()) {
                result++;
            }
        }
        return result;
    }

    /**
     * Walks the items once and adds a copy of an item ahead of it whenever its section name
     * differs from the current one, or no section is set yet; header items already in the list are
     * kept but never get a copy. Example: sort keys A, A, B give copyA, A, A, copyB, B. While
     * getSectionName returns null, section stays null, so the next item also gets a copy.
     */
    private List<T> withSectionHeaders(final List<T> items) {

        List<T> result = items;
        if (items != null) {
            String section = null;
            result = new ArrayList<T>();

            for (T item : items) {
                final String currentSection = getSectionName(item);
                if (!MediaItem.MediaType.SECTION_HEADER.equals(item.getType()) && (section == null || ((currentSection != null && !currentSection.equals(section))))) {
                    result.add((T) item.copy());
                    section = currentSection;
                }
                result.add(item);
            }

        }

        return result;
    }

    /**
     * Converts a row position into a track number by counting the non-header rows before it, e.g.
     * rows H, t, t, H, t at position 4 give 2; negative positions give 0 and positions past the
     * end give the total track count.
     */
    public int getTrackIndexAt(int position) {
        if (position >= 0) {
            int row = 0;
            int track = 0;

            List<T> items = getItemList();

            for (T song : items) {
                if (row >= position) {
                    break;
                }
                track += (MediaItem.MediaType.SECTION_HEADER.equals(song.getType()) ? 0 : 1);
                row++;
            }

            return track;
        } else {
            return 0;
        }
    }

    public void removeAt(int index){
        // Removes by object, and ArrayAdapter.remove deletes the first equal element, which is the
        // one at index unless an equal item appears earlier.
        super.remove(super.getItem(index));
    }

    public T getItemAt(int position){
        // Unchecked cast of whatever ArrayAdapter holds at that row, including inserted header
        // copies.
        return (T) super.getItem(position);
    }


    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
