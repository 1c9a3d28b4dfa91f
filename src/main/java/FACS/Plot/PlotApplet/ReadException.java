/*
 * Checked exception whose toString returns just its construction message.
 */
package FACS.Plot.PlotApplet;

class ReadException extends Exception {
    String message;

    public ReadException(String s) {
        this.message = s;
    }

    public String toString() {
        return message;
    }
}
