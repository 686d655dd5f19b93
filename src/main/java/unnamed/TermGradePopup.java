/*
 * Two-level grade picker: a left list of terms from the given Grade objects, and a right list of
 * the options within the highlighted term. The grade last saved under live_grade decides the
 * initial highlight. Tapping the 全部 term, an option, or a term's 全部 option (which stands for the
 * term itself) saves that value and notifies the listener. This only happens when the value
 * differs from the saved one and the network is up.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.Grade;

import java.util.ArrayList;
import java.util.List;

public class TermGradePopup extends BasePopup {
    private List<Grade> grades = null;
    private ArrayList<String> terms = new ArrayList<String>();
    private String selectedTerm, selectedOption;
    private String savedGrade;
    GradeAdapter termAdapter, optionAdapter;
    private View rootView, bodyView;
    private ListView termList, optionList;
    private GradeSelection.OnGradeSelectedListener listener;

    /**
     * setupView has already run in the base constructor, so the lists exist. initLists also needs
     * grades and savedGrade, which are set just above.
     */
    public TermGradePopup(Context context, List<Grade> grades, GradeSelection.OnGradeSelectedListener listener) {
        super(context);
        this.grades = grades;
        savedGrade = AppPreferences.getInstance().getString("live_grade", "全部");
        this.listener = listener;
        initLists();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.pop_dynamic_grade;
    }

    @Override
    protected void setupView(View view) {
        super.setupView(view);
        rootView = view.findViewById(R.id.pop_filter_root);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bodyView = view.findViewById(R.id.pop_filter_body);
        termList = (ListView) view.findViewById(R.id.lv_term);
        optionList = (ListView) view.findViewById(R.id.lv_options);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    /**
     * Finds the saved grade's term and option by scanning every Grade. A match on a term name
     * selects that term with option 全部, a match inside its options selects that option, and later
     * matches overwrite earlier ones. For example, a saved X found in term T's options gives term
     * T and option X.
     */
    private void initLists() {
        termAdapter = new GradeAdapter();
        optionAdapter = new GradeAdapter();
        optionAdapter.setShowVip(true);
        if (!"全部".equals(savedGrade)) {
            for (Grade g : grades) {
                if (g.getTerm().equals(savedGrade)) {
                    selectedTerm = g.getTerm();
                    selectedOption = "全部";
                }
                List<String> subGrades = g.getOptions();
                for (String grade : subGrades) {
                    if (grade.equals(savedGrade)) {
                        selectedTerm = g.getTerm();
                        selectedOption = grade;
                    }
                }
                terms.add(g.getTerm());
            }
        } else {
            selectedTerm = savedGrade;
            selectedOption = "";
            for (Grade g : grades) {
                terms.add(g.getTerm());
            }
        }
        // A saved grade that matches nothing falls back to 全部 with no option, which hides the
        // right list.
        if (selectedTerm == null) {
            selectedTerm = "全部";
            selectedOption = "";
        }
        termList.setAdapter(termAdapter);
        termList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String grade = termAdapter.getItem(position);
                if ("全部".equals(grade)) {
                    saveGrade(grade);
                    return;
                }

                // The remembered option is highlighted only when returning to the term chosen at
                // build time. Clicks never change selectedTerm.
                if (selectedTerm.equals(grade)) {
                    optionAdapter.setSelectedGrade(selectedOption);
                } else {
                    optionAdapter.setSelectedGrade("");
                }

                termAdapter.setSelectedGrade(grade);
                // terms holds each Grade's term in the same order as grades, so a term position
                // indexes grades directly.
                optionAdapter.setVipItems(grades.get(position).getVips());
                optionAdapter.setItems(grades.get(position).getOptions());
                optionList.setVisibility(View.VISIBLE);
            }
        });
        termAdapter.setSelectedGrade(selectedTerm);
        termAdapter.setItems(terms);

        optionList.setAdapter(optionAdapter);
        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String grade = optionAdapter.getItem(position);
                // An option 全部 stands for the whole term, so the term's own name is saved.
                if ("全部".equals(grade)) {
                    grade = termAdapter.getSelectedGrade();
                }
                saveGrade(grade);
            }
        });
        optionAdapter.setSelectedGrade(selectedOption);

        if ("全部".equals(selectedTerm)) {
            optionList.setVisibility(View.GONE);
        } else {
            optionAdapter.setVipItems(grades.get(terms.indexOf(selectedTerm)).getVips());
            optionAdapter.setItems(grades.get(terms.indexOf(selectedTerm)).getOptions());
            optionList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses before any check, so a repeated pick or an offline pick still closes the popup.
     */
    private void saveGrade(String grade) {
        dismiss();
        // A case-insensitive match with the saved grade counts as no change, so nothing is stored
        // or reported.
        if (grade.equalsIgnoreCase(savedGrade)) {
            return;
        }

        // When offline, a toast is shown and the saved grade is left unchanged.
        if (!NetworkUtils.isNetworkAvailable()) {
            ToastUtils2.showShort("没有网络啦");
        } else {
            savedGrade = grade;
            AppPreferences.getInstance().putString("live_grade", savedGrade).applyChanges();
            if (listener != null) {
                listener.onGradeSelected(savedGrade);
            }
        }
    }
}
