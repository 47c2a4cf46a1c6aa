package df.web;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 设置在Controller上，以控制Controller处理结果的缓存
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Cache {
	/**
	 * 启不启用缓存
	 * 
	 * @return
	 */
	boolean value() default true;

	/**
	 * 缓存执行时间，执行一个Controller所获得的结果在这个时间内不会再去执行这个Controller，失效时间以毫秒计算
	 * ，超过缓存时间时，不会删除已有缓存，而是判断是否存在处理中的任务，不存在，直接替换现有缓存
	 * 
	 */
	long cacheDuration() default 1 * 60 * 1000;

	/**
	 * 忽略参数，即不论有没有参数，真实处理所得到的Response都被缓存住，但在使用时只能同样配置ignoreParameter
	 * ，才可以使用不同参数得到相同结果集<br>
	 * 本方式可以用于带参数的SaveXX之类的方法，但也有可能产生错误。
	 * 
	 * @return
	 */
	boolean ignoreParameter() default false;
}
