/*
 * Renders a plot to a JPEG on the server by building a PlotApplet from a parameter table and
 * painting it into an offscreen image. The request's directory, file, param1, param2 and mode are
 * passed through. Fixed settings add compact mode, the servlet names PlotServlet, Headerlet and
 * Regionlet, and the request URL as codebase.
 */
package FACS.Plot;

import FACS.Plot.PlotApplet.Plot;
import FACS.Plot.PlotApplet.PlotApplet;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PlotImagelet extends HttpServlet {
	public PlotImagelet(){
		//NOOP
	}
	
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    	throws ServletException, IOException
	{
		doPost(request, response);
	}
    	
    public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
    	Hashtable params = new Hashtable();
        params.put("compact", "true");
        params.put("plotservlet","PlotServlet");
        params.put("headerlet","Headerlet");
        params.put("regionlet","Regionlet");
        params.put("codebase",
        		new URL(request.getRequestURL().toString()));
        // These five are put unconditionally and Hashtable rejects null values, so each must be
        // present in the request. The optional smooth, region and gates below are added only when
        // given.
        params.put("directory",request.getParameter("directory"));
        params.put("file",request.getParameter("file"));
        params.put("param1",request.getParameter("param1"));
        params.put("param2",request.getParameter("param2"));
        params.put("mode",request.getParameter("mode"));

        if (request.getParameter("smooth") != null) {
        	params.put("smooth",request.getParameter("smooth"));
        }
        
        if (request.getParameter("region") != null){
        	params.put("region",request.getParameter("region"));
        }
        
        if (request.getParameter("gates") != null){
        	params.put("gates",request.getParameter("gates"));
        }
        
        PlotApplet applet = new PlotApplet(params);
        applet.init();
        
        response.setContentType("image/jpeg");
        
        // The image takes its size from Plot.getPSize(); TYPE_INT_RGB has no alpha channel, which
        // suits JPEG output.
        BufferedImage bi = new BufferedImage(Plot.getPSize().width, Plot.getPSize().height, 
        		BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = (Graphics2D)bi.getGraphics();
        
        applet.paintPlot(g2);
        
        // Encoding into memory first gives the byte count needed for Content-Length before any of
        // the body is written.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bi,"jpg", baos);
        response.setContentLength(baos.size());
        
        BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());
        bos.write(baos.toByteArray());
        bos.close();
        baos.close();
        
        applet = null;
        params = null;
        bi = null;
        baos = null;
        bos = null;
	}
}
