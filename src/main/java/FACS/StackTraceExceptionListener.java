/*
 * Handles each exception reported through java.beans by printing its stack trace to standard
 * error.
 */
package FACS;

final class StackTraceExceptionListener implements java.beans.ExceptionListener {
    @Override
    public void exceptionThrown(Exception exception){
        exception.printStackTrace();
    }
}
