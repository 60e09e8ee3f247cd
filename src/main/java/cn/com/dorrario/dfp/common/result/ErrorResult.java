package cn.com.dorrario.dfp.common.result;

/**
 * Each constructor fills only one field, so the other one stays null.
 * @ClassName : ErrorResult
 */
public class ErrorResult {
    private Exception exception;
    private String message;

    public ErrorResult(Exception exception) {
        this.exception = exception;
    }

    public ErrorResult(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Exception getException() {
        return exception;
    }
}
