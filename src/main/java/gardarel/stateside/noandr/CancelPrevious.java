package gardarel.stateside.noandr;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * When a command class has the {@link CancelPrevious} annotation, scheduling a new command of that class
 * cancels the previously scheduled commands of the same class that have not started yet. This allows
 * writing a "last wins" logic when requesting many commands in succession.
 *  
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CancelPrevious {
}
