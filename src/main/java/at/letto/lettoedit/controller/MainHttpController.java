/*
 * Renders page views by returning view names. It fills the model with the signed-in user name and
 * with the controller itself, so the views can call its public role checks. Role checks and user
 * names are read from the Spring Security context of the current request.
 */
package at.letto.lettoedit.controller;

import at.letto.lettoedit.config.TomcatConfiguration;
import at.letto.tools.rest.ResponseToolsObject;

import lombok.Getter;
import lombok.Setter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@Getter
@Setter
public class MainHttpController {

	@Autowired
	TomcatConfiguration tomcatConfiguration;

	@Autowired
	ApplicationContext applicationContext;

	private ResponseToolsObject r = new ResponseToolsObject("Letto-(Edit)-Service", "MainHttpController");

	@GetMapping("")
	public String indexForm(Model model) {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		// Falls back to "World" when there is no authentication or the principal is not a Spring
		// Security User, such as the string principal of an anonymous login; the failing cast or
		// null access throws and is swallowed.
		String username = "World";
		try {
			username =  ((User)auth.getPrincipal()).getUsername();
		} catch (Exception e) {
		}
		model.addAttribute("message", "Hallo Welt!");
		model.addAttribute("user", username);
		// Passing this controller as "tasks" lets the view call isAdmin, isUser and the other role
		// checks.
		model.addAttribute("tasks", this);
		return "indexmodel";
	}

	@RequestMapping("/edit/auth/login")
	public String login(Model model) {
		return "login";
	}

	@RequestMapping("/edit/open/home")
	public String home(Model model) {
		return "home";
	}

	@RequestMapping("/edit/open/hello")
	public String hello(Model model) {
		return "hello";
	}

	@RequestMapping("/edit/api/admin/dashboard")
	public String dashboard(Model model) {
		model.addAttribute("username", getusername());
		model.addAttribute("tasks", this);
		return "dashboard";
	}

	/**
	 * Unlike indexForm, a missing or non-User principal gives an empty name.
	 */
	private String getusername() {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		try {
			return ((User)auth.getPrincipal()).getUsername();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Compares each authority's text with "ROLE_" plus the upper-cased role, so hasRole("admin")
	 * matches "ROLE_ADMIN"; a missing authentication or a null role throws and yields false.
	 */
	public boolean hasRole(String role) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			for (GrantedAuthority a : auth.getAuthorities()) {
				if (a.toString().equals("ROLE_" + role.toUpperCase())) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isUser() {
		return hasRole("user");
	}

	public boolean isGast() {
		return hasRole("gast");
	}

	public boolean isAdmin() {
		return hasRole("admin");
	}

	public boolean isLetto() {
		return hasRole("letto");
	}

}
