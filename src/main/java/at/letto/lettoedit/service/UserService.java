/*
 * Looks up users for the editor through the data service of a named school.
 */
package at.letto.lettoedit.service;

import at.letto.data.dto.user.UserDto;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.tools.rest.DtoAndMsg;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserService {
  @Autowired LehrerKlasseService lkService;
  @Autowired
  MicroServiceConfiguration microServiceConfiguration;

  /* Transform Objects */
  private ModelMapper modelMapper = new ModelMapper();

  /**
   * The school name selects the data service, and DtoAndMsg.get takes the UserDto out of the
   * response.
   */
  public UserDto loadUserByName(String name, String school) {
    return DtoAndMsg.get(microServiceConfiguration.getDataService(school).lehrerKlasse.loadUserByName(name));
  }

}
