/*
 * Exposes the SimpleCaptcha image servlet unchanged under the captcha, captcha.jsp and captcha.png
 * paths.
 */
package pages;

import javax.servlet.annotation.WebServlet;

import nl.captcha.servlet.SimpleCaptchaServlet;

@WebServlet(name = "captcha", urlPatterns = { "/captcha", "/captcha.jsp", "/captcha.png" })
public class captcha extends SimpleCaptchaServlet {

}
