/*
 * Turns a question and an answer written in LaTeX into HTML documents for a WebView, with scripts,
 * styles and images loaded from the app's bundled assets. parseAll must run first: it splits each
 * text into parts at brace-matrix markers. Each getter builds its HTML from those parts once and
 * caches it, so a getter called before parseAll keeps returning HTML with no formulas.
 * Single-entry parts become one-cell tables, and multi-entry parts get a drawn left brace with one
 * row per entry.
 */
package unnamed;

import java.util.ArrayList;

public class LatexHtmlBuilder {

    private static String assetBaseUrl = "file:///android_asset/";

    private String question;
    private String answer;
    /**
     * Each cache starts as an empty string, which the getters treat as not yet built.
     */
    private String cachedPreviewHtml;
    private String cachedPageHtml;
    private String cachedTextHtml;
    private String cachedAnswerHtml;
    /**
     * Filled by parseAll: each inner list is one part, holding either a plain LaTeX segment or the
     * rows of one brace matrix.
     */
    private ArrayList<ArrayList<String>> questionParts;
    private ArrayList<ArrayList<String>> answerParts;

    //题目背景色，答案背景色
    private String questionColor = "#f7f8f2;";
    private String answerColor = "#4EC975";

    /**
     * Both sizes start at 100; the setters return the previous value.
     */
    private int questionTextSize;
    private int answerTextSize;

    public LatexHtmlBuilder(String question, String answer) {
        this.question = question;
        this.answer = answer;
        this.cachedPreviewHtml = "";
        this.cachedPageHtml = "";
        this.cachedTextHtml = "";
        this.cachedAnswerHtml = "";
        this.questionParts = new ArrayList<ArrayList<String>>();
        this.answerParts = new ArrayList<ArrayList<String>>();
        questionTextSize = 100;
        answerTextSize = 100;
    }

    public void setQuestionColor(String color) {
        this.questionColor = color;
    }

    public String getQuestionColor() {
        return questionColor;
    }

    public void setAnswerColor(String color) {
        this.answerColor = color;
    }

    public String getAnswerColor() {
        return answerColor;
    }

    public int setQuestionTextSize(int textSize) {
        int oldSize = this.questionTextSize;
        this.questionTextSize = textSize;
        return oldSize;
    }

    public int setAnswerTextSize(int textSize) {
        int oldSize = this.answerTextSize;
        this.answerTextSize = textSize;
        return oldSize;
    }

    public int getQuestionTextSize() {
        return questionTextSize;
    }

    public int getAnswerTextSize() {
        return answerTextSize;
    }

    /**
     * Walks latex from position, alternating plain segments and matrix blocks, and appends each as
     * a list to parts. Returns 0 once no further matrix start is found, and -1 when a start marker
     * has no end marker. Example: a, then the start marker, x\\y, the end marker, then b yields
     * [a], [x, y], [b] and returns 0; text without markers yields one part holding the whole
     * string.
     */
    private final int splitMarkedParts(String latex, ArrayList<ArrayList<String>> parts) {
        int position = 0;
        int matrixLeft;
        int matrixRight = 0;
        final String matrixLeftStr = "\\left\\{\\begin{matrix}";
        final String matrixRightStr = "\\end{matrix}\\right";
        // Regex for two literal backslashes, the LaTeX row break used to split a matrix body into
        // rows.
        final String lineBreak = "\\\\\\\\";

        while (latex.length() >= 0) {
            ArrayList<String> matrixParts = new ArrayList<String>();

            //matrixLeft：\left\{\begin{matrix} start
            matrixLeft = latex.indexOf(matrixLeftStr, position);
            // With no further matrix, the remainder, possibly empty, becomes the final part, so an
            // empty input gives one part holding an empty string.
            if (matrixLeft < 0) {
                //检测不到多图段
                matrixParts.add(latex.substring(position, latex.length()));
                position = latex.length();
                parts.add(matrixParts);
                return 0;
            }

            //matrixRight：\end{matrix}\right end
            matrixRight = latex.indexOf(matrixRightStr, position);
            // Parts added so far stay in the list even on this failure.
            if (matrixRight < 0) {
                //检测不到多图段：\left@@\begin{matrix}始终没有配对的\end{matrix}\right
                return -1;
            }

            //截取非多图段
            if (position < matrixLeft) {
                //前面没有图片
                ArrayList<String> part = new ArrayList<String>();
                // Text between the previous block and this matrix becomes its own single-entry
                // part; nothing is added when the matrix starts right at position.
                part.add(latex.substring(position, matrixLeft));
                parts.add(part);
            }

            //截取多图段
            position = matrixRight + matrixRightStr.length();
            //剥掉\begin{matrix}和\end{matrix}
            String matrixBody = latex.substring(matrixLeft + matrixLeftStr.length(), matrixRight);
            //按\\\\切割
            String[] matrixRows = matrixBody.split(lineBreak);
            for (int i = 0; i < matrixRows.length; i++) {
                matrixParts.add(matrixRows[i]);
            }
            parts.add(matrixParts);
        }

        return 1;
    }

    /**
     * Requires the question to split with 0 and the answer with 0 or more; the answer is not split
     * at all when the question fails. Each call appends to the part lists, so repeated calls
     * duplicate the parts.
     */
    public int parseAll() {
        //切割题目和答案
        if (splitMarkedParts(question, questionParts) == 0 && splitMarkedParts(answer, answerParts) >= 0) {
            //切割完成
            return 0;
        } else {
            //解析错误
            return -1;
        }
    }

    /**
     * Escapes the five HTML-special characters so LaTeX such as a<b is shown as text instead of
     * being read as markup; null becomes empty.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private String buildPartsHtml(ArrayList<ArrayList<String>> parts) {
        String partsHtml = "";
        for (int i = 0; i < parts.size(); i++) {
            ArrayList<String> part = parts.get(i);
            // One-entry parts need no brace: a single floated table cell holds the escaped LaTeX.
            // Any other size, including an empty part, takes the brace branch.
            if (part.size() == 1) {
                //单图段, 不需要大括号
                partsHtml += "<table style='float:left;text-align: left;margin-left: 1px; margin-right: 1px;' cellspacing='-1' cellpadding='-1' class = 'latex2html_table latex2html'>" +
                        "<tr><td>" +
                        "<span class = 'latex2html_item mathquill-embedded-latex'>" + escapeHtml(part.get(0)) + "</span>" +
                        "</tr></td>";
                partsHtml += "</table>";
            } else {
                // The brace is five stacked 9px-wide divs with asset images as backgrounds: top,
                // centre and bottom pieces separated by two vertically repeating fillers, placed
                // in a cell to the left of an inner table.
                partsHtml +=
                        "<table style='float:left;' cellspacing='-1' cellpadding='-1' class='latex2html_equations latex2html_table latex2html'><tr><td>" +
                                "<div class='latex2html_equations_div'>" +

                                "<div " +

                                "style = 'background: url(\" " +
                                assetBaseUrl + "123U.png\") no-repeat; width:9px; height:6px;overflow:hidden;" +
                                "'></div>" +

                                "<div style = 'width: 9px; overflow: hidden; background: url(\"" +
                                assetBaseUrl + "123M.png\") repeat-y;" +
                                "'></div>" +

                                "<div " +
                                "style = 'background: url(\"" +
                                assetBaseUrl + "123L.png\") no-repeat; width:9px; height:9px;overflow:hidden;" +
                                "'></div>" +

                                "<div style = 'width: 9px; overflow: hidden; background: url(\"" +
                                assetBaseUrl + "123M.png\") repeat-y;" +
                                "'></div>" +

                                "<div " +
                                "style = 'background: url(\"" +
                                assetBaseUrl + "123D.png\") no-repeat; width:9px; height:6px;overflow:hidden;" +
                                "'></div>" +
                                "</div>" +
                                "</td>" +
                                "<td>" +
                                "<table " +
                                "style='text-align: left;width: 100%;margin-left: 1px; margin-right: 1px;' cellspacing='-1' cellpadding='-1' class = 'latex2html_table latex2html'>";
                // One table row per matrix entry, in the order the split produced them.
                for (int j = 0; j < part.size(); j++) {
                    partsHtml += "<tr><td>" +
                            "<span class = 'latex2html_item mathquill-embedded-latex''>" + escapeHtml(part.get(j)) + "</span>" +
                            "</tr></td>";
                }
                partsHtml += "</table></td></tr></table>";
            }
        }
        return partsHtml;
    }

    public String getPreviewHtml() {
        // Later calls return the first build, so changes made after it, such as a later parseAll,
        // are not reflected.
        if (cachedPreviewHtml != "") {
            return cachedPreviewHtml;
        }
        // Same body as getPageHtml but without a head, so no scripts or style sheets are loaded.
        cachedPreviewHtml = "<html>";

        cachedPreviewHtml += "<body><div id = 'latex2html_global'>"; //begin of global div

        // question div
        cachedPreviewHtml += "<div id = 'latex2html_question' style = 'height:46%'>";
        // The q.png and a.png images head the question and answer sections at 17% height.
        cachedPreviewHtml += "<img id = 'question_img' src = '" + assetBaseUrl + "q.png' height=17%/><br/>";
        cachedPreviewHtml += buildPartsHtml(questionParts);
        cachedPreviewHtml += "</div>";

        // answer div
        cachedPreviewHtml += "<div id = 'latex2html_answer' style = 'height:46%'>";
        cachedPreviewHtml += "<img id = 'answer_img' src = '" + assetBaseUrl + "a.png' height=17%/><br/>";
        cachedPreviewHtml += buildPartsHtml(answerParts);
        // The logo image sits at the end of the answer section, floated right.
        cachedPreviewHtml += "<br/><img id = 'logo_img' src = '" + assetBaseUrl + "l.png' style = 'float:right;' height=45%/><br/>";
        cachedPreviewHtml += "</div>";

        cachedPreviewHtml += "</div>"; //end of global div
        cachedPreviewHtml += "</body>";
        // end of html body
        cachedPreviewHtml += "</html>";

        return cachedPreviewHtml;
    }

    public String getPageHtml() {
        // This method keeps its own cache, separate from the one used by getPreviewHtml.
        if (cachedPageHtml != "") {
            return cachedPageHtml;
        }
        cachedPageHtml = "<html>";
        cachedPageHtml += "<head>";
        // Loads jQuery and MathQuill with its style sheet, plus the latex2html script and style,
        // all from the assets.
        cachedPageHtml += "<head>" +
                "<script type='text/javascript' src='" + assetBaseUrl + "jquery-1.11.2.min.js'></script>" +
                "<script type='text/javascript' src='" + assetBaseUrl + "mathquill/mathquill.js'></script>" +
                "<script type='text/javascript' src='" + assetBaseUrl + "latex2html.js'></script>" +
                "<link rel='stylesheet' type='text/css' href='" + assetBaseUrl + "mathquill/mathquill.css'/>" +
                "<link rel='stylesheet' type='text/css' href='" + assetBaseUrl + "latex2html.css'/>" +
                "</head>";
        cachedPageHtml += "<body><div id = 'latex2html_global'>"; //begin of global div

        //question div
        cachedPageHtml += "<div id = 'latex2html_question' style = 'height:46%'>";
        cachedPageHtml += "<img id = 'question_img' src = '" + assetBaseUrl + "q.png' height=17%/><br/>";
        cachedPageHtml += buildPartsHtml(questionParts);
        cachedPageHtml += "</div>";

        //answer div
        cachedPageHtml += "<div id = 'latex2html_answer' style = 'height:46%'>";
        cachedPageHtml += "<img id = 'answer_img' src = '" + assetBaseUrl + "a.png' height=17%/><br/>";
        cachedPageHtml += buildPartsHtml(answerParts);
        cachedPageHtml += "<br/><img id = 'logo_img' src = '" + assetBaseUrl + "l.png' style = 'float:right;' height=45%/><br/>";
        cachedPageHtml += "</div>";

        cachedPageHtml += "</div>"; //end of global div
        cachedPageHtml += "</body>"; //end of html body
        cachedPageHtml += "</html>";

        return cachedPageHtml;
    }

    /**
     * Question-only variant with a transparent, margin-free bold body; it also loads
     * changeTextSize.js and ends with a hidden nowrap span with id ruler at 16px. The HTML is
     * built in a local string and cached only when complete.
     */
    public String getTextHtml() {
        if (cachedTextHtml != "") {
            return cachedTextHtml;
        }

        String html = "<html>";
        html += "<head>";
        html += "<head>" +
                "<script type='text/javascript' src='" + assetBaseUrl + "jquery-1.11.2.min.js'></script>" +
                "<script type='text/javascript' src='" + assetBaseUrl + "changeTextSize.js'></script>" +
                "<script type='text/javascript' src='" + assetBaseUrl + "mathquill/mathquill.js'></script>" +
                "<script type='text/javascript' src='" + assetBaseUrl + "latex2html.js'></script>" +
                "<link rel='stylesheet' type='text/css' href='" + assetBaseUrl + "mathquill/mathquill.css'/>" +
                "<link rel='stylesheet' type='text/css' href='" + assetBaseUrl + "latex2html.css'/>" +
                "</head>";

        html += "<body style='margin:0;padding:0;background-color:transparent;font-weight:bold;'><div id = 'latex2html_global'>"; //begin of global div

        //question div
        String divStyle = "line-height:50px;border:1px solid #F00;border:none;margin-right:0px;margin-top:0px;" + "text-align:center;font-family:%s;";
        html += "<div id = 'latex2html_question' style=\"" + divStyle + "\">";
        html += "<center>";
        // The buildPartsHtml output goes into a single cell with id text.
        html += "<table>" +
                "<tr>" +
                "<td " +
                "id='text'" +
                ">" +
                buildPartsHtml(questionParts) +
                "</tr>" +
                "</td>" +
                "</table>";
        html += "</center><span id='ruler' style='visibility:hidden;white-space:nowrap;font-size:16px;'></span>";
        html += "</div>";

        html += "</div>"; //end of global div

        cachedTextHtml = html;

        return cachedTextHtml;
    }

    /**
     * Answer-only variant on a transparent body, centred in a table, with no heading or logo
     * images.
     */
    public String getAnswerHtml() {
        if (cachedAnswerHtml != "") {
            return cachedAnswerHtml;
        }

        String html = "<html>";

        html += "<head>";
        html += "<head>" +
                "<script type='text/javascript' src='" + assetBaseUrl + "jquery-1.11.2.min.js'></script>" +
                "<script type='text/javascript' src='" + assetBaseUrl + "mathquill/mathquill.js'></script>" +
                "<script type='text/javascript' src='" + assetBaseUrl + "latex2html.js'></script>" +
                "<link rel='stylesheet' type='text/css' href='" + assetBaseUrl + "mathquill/mathquill.css'/>" +
                "<link rel='stylesheet' type='text/css' href='" + assetBaseUrl + "latex2html.css'/>" +
                "</head>";
        html += "<body style='background:transparent;margin:0;padding:0;'><div id = 'latex2html_global'>"; //begin of global div

        //answer div
        String divStyle = "";
        // divStyle is empty, so the answer div carries an empty style attribute.
        html += "<div id = 'latex2html_answer' style = '" + divStyle + "'>";
        html += "<center>";
        html += "<table>" +
                "<tr>" +
                "<td>" +
                buildPartsHtml(answerParts) +
                "</td>" +
                "</tr>" +
                "</table>";
        html += "</center>";
        html += "</div>";

        html += "</div>"; //end of global div
        html += "</body>"; //end of html body
        html += "</html>";

        cachedAnswerHtml = html;

        return cachedAnswerHtml;
    }
}
