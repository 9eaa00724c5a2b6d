/*
 * Renders the admin sign-in page as one HTML string and writes it to the response. Each request
 * gets new random names for the user ID and password inputs. The two names are joined with ';',
 * base64-encoded and sent in the hidden formdata field, which LoginExec decodes to find the
 * submitted values. The form posts to loginexec.jsp. Session attribute loginrepeated, which
 * LoginExec counts up on each failed attempt, decides whether a captcha field is added. The sil
 * request flag, which LoginExec adds after a session conflict, adds a checkbox to end the other
 * session.
 */
package session;

import basetools.ImportException;
import java.sql.SQLException;
import java.io.IOException;

import basetools.BaseServlet;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import unnamed.DbConnection;

@WebServlet(name = "AdminLogin", urlPatterns = {
        "/admin",
        "/admin.jsp"
})
public class Login extends BaseServlet {

    @Override
    public void dispatchRpMode(HttpServletRequest request, HttpServletResponse response,
                               DbConnection conn, UserProfile user) throws ImportException, SQLException, IOException {

        StringBuilder html = new StringBuilder();
        // The escaped Cpage value is echoed back in a hidden field so LoginExec gets it on submit.
        // A missing value becomes an empty string, which LoginExec treats as a normal full-page
        // login rather than the in-page "-1" case.
        String cPage = escapeHtml(getRequestText(request, "Cpage"));
        if (cPage == null) cPage = "";

        String idField = "ID";
        String passwordField = "Password";


        // These random names replace the "ID" and "Password" defaults above. For example, tokens
        // abcde and fghij give "_Iabcde_;_Pfghij_" before encoding. If the input names and the
        // encoded pair disagree, LoginExec reads a missing parameter and rejects the login.
        idField = "_I" + randomTokenOfLength(5) + "_";
        passwordField = "_P" + randomTokenOfLength(5) + "_";
        String formdata = idField + ";" + passwordField;

        formdata = base64Encode(formdata);

        writeDocumentStart(html, user);
        writeTitle(html, user, user.getTitle() + " Admin");
        writeMetaTags(html, user);
        writeBootstrapStyles(html, user);

        writeHeadEnd(html, user);


        // The responsetarget div holds the markup appendError builds from the profile's last
        // error, such as the message LoginExec stored before redirecting back here.
        appendIfNotNull(html, "<body class=\"hold-transition login-page\" ><div class=\"login-box\"><noscript class=\"alert alert-error \">Please enable JAVASCRIPT </noscript><div id=\"responsetarget\" >");
        appendError(html, user);

        appendIfNotNull(html, ("</div><div class=\"login-box-body\">" +
                "    <p class=\"login-box-msg\">" + user.getTitle() + "</p>" +
                "    <form " +

                "id=\"loginform\"" +
                "action=\"loginexec.jsp\"" +


                " class=\"shouldhidelogin\" method=\"post\" name=\"form1" + randomTokenOfLength(5) + "\" onsubmit=\"return valid()\" " +
                "" +
                noAutocompleteAttributes() + ">" +


                "" +
                "<input id=\"bid\"  name=\"bid\" type=\"hidden\"  value=\"\"/>" +
                "<input  name=\"formdata\" type=\"hidden\"  value=\"" + formdata + "\"/>" +
                "<input id=\"smallscreen\" name=\"smallscreen\" type=\"hidden\"  value=\"0\"/>" +


                "<input name=\"Cpage\" type=\"hidden\" value=\"" + cPage + "\"/>")
        );
        writeHiddenFormFields(html, "", user);
        // Only the presence of debugmode on the page request matters. It is carried into the
        // posted form as a fixed value of 1.
        if (isNotNullString(getRequestParam(request, "debugmode"))) {
            appendIfNotNull(html, "<input type=\"hidden\" name=\"debugmode\" value=\"1\" />");
        }

        // LoginExec redirects here with sil=1 when the user ID already has a live session
        // elsewhere. Ticking IgnoreSession makes LoginExec skip that rejection and delete the
        // other session.
        if (isNotNullString(getRequestParam(request, "sil"))) {
            appendIfNotNull(html, "<div class=\"form-group has-feedback form-control\"><div class=\"col-xs-2\"><input name=\"IgnoreSession\" value=\"1\" type=\"checkbox\"  /></div><label class=\"col-xs-10\">Delete the signed-in session</label></div>");
        }


        // The element ids stay "ID" and "Password" for the page's scripts and styles, while only
        // the name attributes are randomized. The user ID input is prefilled with 1.
        appendIfNotNull(html,
                "<div class=\"form-group has-feedback\">" +
                        "<input   " +
                        "name=\"" + idField + "\" " +
                        "id=\"ID\" type=\"text\" " +
                        "value=\"1\"  " +

                        "" +
                        "class=\"form-control\" placeholder=\"" + translate(user, "User-ID") + " e.g 1\" title=\"" + translate(user, "Enter Your User ID") + "\" required " +
                        "" +
                        noAutocompleteAttributes() +

                        ">" +
                        "<span class=\"glyphicon glyphicon-user form-control-feedback\"></span>" +
                        "</div>" +
                        "<div class=\"form-group has-feedback\">" +
                        "<input " +
                        "autofocus name=\"" + passwordField + "\" " +
                        "id=\"Password\" type=\"password\" class=\"form-control\" placeholder=\"" + translate(user, "Password e.g admin") + "\" title=\"" + translate(user, "Enter Your Password") + "\"  required " +
                        "" +
                        noAutocompleteAttributes() +

                        ">" +
                        "<span class=\"glyphicon glyphicon-lock form-control-feedback\"></span>" +
                        "</div>"

        );


        //SESSION  DETAILS
        HttpSession session = request.getSession(true);


        // after more than two failed attempts a captcha is required
        if (session.getAttribute("loginrepeated") != null) {
            // The threshold must match LoginExec, which demands a CAPTCHA answer under the same ">
            // 2" test. The counter is stored as an Integer, so it is read through toString and
            // toInt. For example, after three failures the stored value is 3 and the captcha image
            // and input appear.
            if (toInt(session.getAttribute("loginrepeated").toString()) > 2) {
                appendIfNotNull(html, "<div class=\"form-group text-center\"><img src='captcha.jsp' /></div>" +
                        "<div class=\"form-group has-feedback\">" +
                        "          <input name=\"CAPTCHA\"   id=\"catpcha\" type=\"text\" class=\"form-control\" placeholder=\"" + translate(user, "Enter the code displayed above") + "\" title=\"" + translate(user, "Enter Codes Displayed by the image") + "\" required " +
                        noAutocompleteAttributes() +
                        ">" +
                        "<span class=\"glyphicon glyphicon-sunglasses form-control-feedback\"></span>" +
                        "</div>"
                );
            }

        }

        appendIfNotNull(html, "<div class=\"row\"><div class=\"col-xs-8\">"
                + ""
        );


        appendIfNotNull(html, "</div><!-- /.col --><div class=\"col-xs-4\">          <button id=\"submitbuton\" type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">" + translate(user, "Sign-In") + "<i class='glyphicon glyphicon-log-in'></i></button></div><!-- /.col --></div>"
                + "    </form>"
                + "   \n"
                + "   \n"
                + "</div><!-- /.login-box-body --><p class=\"text-center shouldhidelogin\"><b>" + appName + "</b> " + appVersion + "</p>" + "");


        // The language picker appears only in debug mode. languageCodes and languageNames are
        // parallel arrays read with the same index. The option whose code equals the profile's
        // languageCode, ignoring case, is preselected. Choosing one sets the __lang cookie for 365
        // days on the client.
        if (user.debugMode) {
            appendIfNotNull(html, "<p class=\"text-center shouldhidelogin\">Language: <select onchange=\"setCookie('__lang',this.value,365)\"> ");
            for (int i = 0; i < languageCodes.length; i++) {
                appendIfNotNull(html, "<option value=\"" + languageCodes[i] + "\" " + ((user.languageCode.equalsIgnoreCase(languageCodes[i])) ? "selected" : "") + ">" + languageNames[i] + "</option>");
            }
            appendIfNotNull(html, "</select></p>");
        }

        appendIfNotNull(html, "</div><!-- /.login-box -->");

        writeJquery(html, user);

        // Publishes the build number and version as page-level JavaScript variables and creates an
        // empty pU object for the client scripts.
        appendIfNotNull(html, "<script type=\"text/javascript\" language=\"JavaScript\"> "
                + "var ApplicationID=" + buildNumber + ";\n"
                + " var ApplicationVersion=" + appVersion + ";\n"
                + "  var pU = {};\n"
                + "</script>");


        writeBodyEnd(html, user);


        // Headers are set before getWriter is used, since they cannot change once output is
        // committed.
        setHtmlHeaders(response);
        printObjectIfNotNull(response.getWriter(), html);

        html = null;

    }


    @Override
    public String getServletInfo() {
        return "login form";

    }

}
