/*
 * Spring MVC configuration for the example app: it registers ExampleController as a bean and adds
 * a DFFilter instance as a handler interceptor, so each controller call passes through it.
 */
package example;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import df.web.DFFilter;

@Configuration
@EnableWebMvc
public class ExampleConfig implements WebMvcConfigurer {
	@Bean
	public ExampleController exampleController() {
		return new ExampleController();
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(new DFFilter());
	}
}
