package nl.captcha.servlet;

import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.captcha.Captcha;

/**
 * Stand-in for the captcha servlet that the served simplecaptcha package lacks: makes a new
 * nl.captcha.Captcha, keeps it in the session under Captcha.NAME and sends its image as PNG.
 */
public class SimpleCaptchaServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Captcha captcha = new Captcha.Builder(200, 50).addText().addBackground().addNoise().build();
        request.getSession(true).setAttribute(Captcha.NAME, captcha);
        response.setContentType("image/png");
        response.setHeader("Cache-Control", "no-cache, no-store");
        ImageIO.write(captcha.getImage(), "png", response.getOutputStream());
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }
}
