/*
 * Holds a learner's note on a collected item: its id, create and update times, a grasp degree and
 * a rating, plus the Collection and User it belongs to. The two constructors and the setters fill
 * it, and toJson writes out only the collection's id together with the grasp degree.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;

import org.json.JSONException;
import org.json.JSONObject;

public class CollectionNote {
    private long id;
    private long createTime;
    private long updateTime;
    private int graspDegree;
    private int rating;

    private Collection collection;
    private User user;

    public CollectionNote() {

    }

    /**
     * Sets only the two references; the ids, times, degree and rating stay 0.
     */
    public CollectionNote(Collection collection, User user) {
        this.collection = collection;
        this.user = user;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Collection getCollection() {
        return collection;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getGraspDegree() {
        return graspDegree;
    }

    public void setGraspDegree(int graspDegree) {
        this.graspDegree = graspDegree;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
    
    /**
     * Writes note_id, taken from the collection's id rather than this object's id, and
     * grasp_degree, e.g. collection id 7 with degree 2; collection must be set first, or the call
     * throws a NullPointerException that the JSONException catch does not handle.
     */
    public String toJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("note_id", collection.getCollectionId());
            jsonObj.put("grasp_degree", graspDegree);
        } catch (JSONException e) {
            // If a put fails the error is printed and whatever keys were already added are still
            // returned.
            e.printStackTrace();
        }
        return jsonObj.toString();
    }

}
