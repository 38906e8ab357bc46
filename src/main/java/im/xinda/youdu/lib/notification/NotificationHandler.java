/*
 * Names the notification a method handles; kept at runtime so registerHandlers can find it by
 * reflection.
 */
package im.xinda.youdu.lib.notification;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface NotificationHandler {
    // If the name is left empty, the method is not registered.
    String name() default "";
}
