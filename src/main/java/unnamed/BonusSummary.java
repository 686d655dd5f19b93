/*
 * Deprecated container for a score, a title, a map from integer keys to string lists, and a list
 * of Bonus objects, each reached through plain getters and setters. The setters store the given
 * collection references and the getters return those same references.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Bonus;

import java.util.HashMap;
import java.util.List;

@Deprecated
public class BonusSummary {
    int score;
    String title;
    /**
     * Keys are integers and values are string lists; no method in this class reads or builds
     * entries.
     */
    HashMap<Integer, List<String>> answerMap;
    List<Bonus> bonuses;

    public void resetTitle(String title) {

    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public HashMap<Integer, List<String>> getAnswerMap() {
        return answerMap;
    }

    public List<Bonus> getBonuses() {
        return bonuses;
    }

    public void setAnswerMap(HashMap<Integer, List<String>> answerMap) {
        this.answerMap = answerMap;
    }

    public void setBonuses(List<Bonus> bonuses) {
        this.bonuses = bonuses;
    }
}
