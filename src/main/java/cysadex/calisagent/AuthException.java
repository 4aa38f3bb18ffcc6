/*
 * A checked exception thrown by the agent's steps, carrying a message and, when given, the
 * underlying cause, so callers catch a single type.
 */
package cysadex.calisagent;

/**
 * 权限管理的异常类型
 *    
 * 该异常类封装了所有从权控代理直接发生的错误
  *  </p>
 */
public class AuthException extends Exception {

    /**
     * 默认构造方法
     */
    public AuthException() {
        super();
    }

    /**
     * 有错误消息的构造方法
     */
    public AuthException(String message) {
        super(message);
    }

    /**
     * 有错误消息和异常对象的构造方法
     */
    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
