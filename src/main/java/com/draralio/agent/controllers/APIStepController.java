/*
 * Exposes a POST endpoint that runs a single API step and returns its result as JSON. runStep
 * builds execution settings from the request, passes them with the step to
 * APIStepExecutionService, and turns a failed result into a DraralioAPIException. The settings
 * always carry the cloud server URL from TestEngineConfig and the step's Salesforce metadata. When
 * mock data is present, setEnvironmentTestDataEntity sorts each entry into environment variables,
 * runtime variables or a one-row test data profile.
 */
package com.draralio.agent.controllers;

import com.draralio.apiautomator.constants.ResultConstant;
import com.draralio.apiautomator.dto.APIStepResultDTO;
import com.draralio.apiautomator.dto.TestStepResultDTO;
import com.draralio.apiautomator.entity.APIStepEntity;
import com.draralio.apiautomator.entity.testdata.APIEnvironmentTestDataEntity;
import com.draralio.apiautomator.entity.testdata.APIStepTestDataProfileDetailsEntity;
import com.draralio.apiautomator.entity.testdata.APIStepTestDataProfileEntity;
import com.draralio.apiautomator.entity.testdata.APIStepTestDataSetEntity;
import com.draralio.apiautomator.entity.testdata.APIVariableEntity;
import com.draralio.apiautomator.exception.DraralioAPIException;
import com.draralio.apiautomator.request.APIStepMockDataRequest;
import com.draralio.apiautomator.service.APIStepExecutionService;
import com.draralio.apiautomator.settings.APIStepExecutionSettings;
import com.draralio.testengine.TestEngineConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = "/api/v1/api_step")
public class APIStepController {
  private static final Logger log = LogManager.getLogger(APIStepController.class);

  private final APIStepExecutionService apiStepExecutionService;

  @Autowired
  public APIStepController() {
      apiStepExecutionService = new APIStepExecutionService();
  }

  @PostMapping(value = "/run_step", produces = MediaType.APPLICATION_JSON_VALUE)
  @ResponseStatus(HttpStatus.OK)
  public APIStepResultDTO runStep(@RequestBody APIStepEntity apiStepEntity) throws DraralioAPIException {
    log.info("Processing request /api/v1/api_step/run_step for send preview request");

    TestStepResultDTO testStepResultDTO = apiStepExecutionService.run(apiStepEntity, getExecutionSettings(apiStepEntity));

    // A failed run produces no body: the result's message becomes the exception text, and any
    // APIStepResultDTO on the result is dropped.
    if(testStepResultDTO.getResult() == ResultConstant.FAILURE) {
        throw new DraralioAPIException(testStepResultDTO.getMessage());
    }

    return testStepResultDTO.getApiStepResultDTO();
  }

  private APIStepExecutionSettings getExecutionSettings(APIStepEntity apiStepEntity) {
    APIStepExecutionSettings executionSettings = new APIStepExecutionSettings();
    executionSettings.setCloudServerUrl(TestEngineConfig.getInstance().getCloudServerUrl());
    executionSettings.setSalesforceExecutionMetadata(apiStepEntity.getSalesforceExecutionMetadata());

    // Without mock data the settings hold only the server URL and Salesforce metadata, and the
    // test data fields keep whatever APIStepExecutionSettings defaults to.
    if(apiStepEntity.getMockData() != null) {
      setEnvironmentTestDataEntity(apiStepEntity, executionSettings);
    }

    return executionSettings;
  }

  /**
   * Routes each mock entry by its data type and sets only the settings fields that end up
   * non-empty. For example, entries A (ENVIRONMENT_VARIABLE), B (RUNTIME_VARIABLE) and C (any
   * other type) give an environment profile named DefaultProfile holding A, a runtime map
   * {B=value}, and one test data profile whose single set maps C to its value.
   */
  private static void setEnvironmentTestDataEntity(APIStepEntity apiStepEntity, APIStepExecutionSettings executionSettings) {
    List<APIStepMockDataRequest> mockDataList = apiStepEntity.getMockData();

    List<APIStepTestDataProfileDetailsEntity> testDataProfileEntities = new ArrayList<>();

    if(mockDataList != null && !mockDataList.isEmpty()) {
      List<APIVariableEntity> environmentVariables = new ArrayList<>();
      Map<String, String> runtimeVariables = new HashMap<>();

      for (APIStepMockDataRequest mockData : mockDataList) {
        APIVariableEntity variableEntity = new APIVariableEntity();
        variableEntity.setKey(mockData.getVariableName());
        variableEntity.setValue(mockData.getVariableValue());
        variableEntity.setIsEncrypted(false);

        // Type matching is exact and case-sensitive, so a null or misspelled type goes to the test
        // data branch.
        if("ENVIRONMENT_VARIABLE".equals(mockData.getDataType())) {
          environmentVariables.add(variableEntity);
        } else if("RUNTIME_VARIABLE".equals(mockData.getDataType())) {
          // A repeated runtime variable name overwrites the earlier value, so the last entry wins.
          runtimeVariables.put(mockData.getVariableName(), mockData.getVariableValue());
        } else {

          // Each entry of another type gets its own profile with one set at position 0, selected
          // by index 0. Two such entries therefore yield two separate single-variable profiles,
          // not one set holding both.
          APIStepTestDataSetEntity testDataSet = new APIStepTestDataSetEntity();
          testDataSet.setName("TestDataSet");
          testDataSet.setPosition(0);
          testDataSet.setExpectedToFail(false);
          Map<String, Object> testDataMap = new HashMap<>();
          testDataMap.put(mockData.getVariableName(), mockData.getVariableValue());
          testDataSet.setData(testDataMap);

          APIStepTestDataProfileEntity testDataProfileEntity = new APIStepTestDataProfileEntity();
          testDataProfileEntity.setName("TestDataProfile");
          testDataProfileEntity.setTestDataSets(List.of(testDataSet));
          testDataProfileEntity.setPasswords(new ArrayList<>());

          APIStepTestDataProfileDetailsEntity profileDetailsEntity = new APIStepTestDataProfileDetailsEntity();
          profileDetailsEntity.setTestDataIndex(0);
          profileDetailsEntity.setTestDataProfileEntity(testDataProfileEntity);

          testDataProfileEntities.add(profileDetailsEntity);
        }
      }

      // Empty groups are skipped, so a request with only runtime entries sets neither an
      // environment profile nor a test data profile list.
      if (!environmentVariables.isEmpty()) {
        APIEnvironmentTestDataEntity environmentTestDataEntity = new APIEnvironmentTestDataEntity();
        environmentTestDataEntity.setEnvironmentProfileName("DefaultProfile");
        environmentTestDataEntity.setVariables(environmentVariables);
        executionSettings.setEnvironmentTestDataEntity(environmentTestDataEntity);
      }

      if (!testDataProfileEntities.isEmpty()) {
        executionSettings.setTestDataProfileEntityList(testDataProfileEntities);
      }

      if (!runtimeVariables.isEmpty()) {
        executionSettings.setRuntimeTestData(runtimeVariables);
      }
    }
  }
}
