/*
 * Groups collection notes under an id, a title, content text and create, start, end and update
 * times. toJsonString writes the notes as a JSON array built by hand with a StringBuilder, one
 * object per note holding the same two keys that CollectionNote.toJson writes.
 */
package unnamed;

import java.util.ArrayList;

public class NoteGroup {
    private long id;
    private long createTime;
    private long startTime;
    private long endTime;
    private long updateTime;
    private String title;
    private String content;
    /**
     * Stored and returned by reference; the setter does not copy the list.
     */
    private ArrayList<CollectionNote> notes;

    public NoteGroup() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<CollectionNote> getNotes() {
        return notes;
    }

    public void setNotes(ArrayList<CollectionNote> notes) {
        this.notes = notes;
    }
    
    public String toJsonString() {
        // A null or empty note list gives "[]".
        if(notes == null || notes.size() == 0) {
            return "[]";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        int len = notes.size();
        // Each note adds {"note_id":id,"grasp_degree":degree} with the id unquoted, and a comma
        // follows every entry but the last; e.g. two notes with numeric ids 5 and 9 give
        // [{"note_id":5,"grasp_degree":1},{"note_id":9,"grasp_degree":3}].
        for(int i = 0; i < len; i ++) {
            CollectionNote note = notes.get(i);
            sb.append("{\"note_id\":");
            // Every note must have its collection set, or this line throws a NullPointerException.
            sb.append(note.getCollection().getCollectionId());
            sb.append(",\"grasp_degree\":");
            sb.append(note.getGraspDegree());
            sb.append("}");
            if(i != len -1) {
                sb.append(",");
            }
        }
        sb.append("]");
        
        return sb.toString();
        
    }
}
