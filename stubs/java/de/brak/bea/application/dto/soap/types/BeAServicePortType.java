/*
 * Stand-in for the beA SDK's BeAServicePortType: the service endpoint interface of the beA SOAP
 * service (document/literal, bare). Each operation sends its request bean as the element named
 * after the operation and answers with the element "<operation>Response", all in NAMESPACE.
 */
package de.brak.bea.application.dto.soap.types;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(name = "BeAServicePortType", targetNamespace = BeAServicePortType.NAMESPACE)
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface BeAServicePortType {

    String NAMESPACE = "http://brak.de/bea/application/dto/soap/types10";

    LoginUserResponse loginUser(LoginUserRequest request) throws BeaFault;

    void logoutUser(LogoutUserRequest request) throws BeaFault;

    GetConfigurationResponse getConfiguration(GetConfigurationRequest request) throws BeaFault;

    GetAttachmentsResponse getAttachments(GetAttachmentsRequest request) throws BeaFault;

    GetFolderOverviewResponse getFolderOverview(GetFolderOverviewRequest request) throws BeaFault;

    GetFolderStructureResponse getFolderStructure(GetFolderStructureRequest request) throws BeaFault;

    GetIdentityDataResponse getIdentityData(GetIdentityDataRequest request) throws BeaFault;

    GetMessageResponse getMessage(GetMessageRequest request) throws BeaFault;

    GetMessageConfigResponse getMessageConfig(GetMessageConfigRequest request) throws BeaFault;

    GetMessageJournalResponse getMessageJournal(GetMessageJournalRequest request) throws BeaFault;

    GetPostboxesResponse getPostboxes(GetPostboxesRequest request) throws BeaFault;

    GetProcessCardsResponse getProcessCards(GetProcessCardsRequest request) throws BeaFault;

    GetUserNameResponse getUserName(GetUserNameRequest request) throws BeaFault;

    GetVerificationConfigResponse getVerificationConfig(GetVerificationConfigRequest request) throws BeaFault;

    GetVerificationResultResponse getVerificationResult(GetVerificationResultRequest request) throws BeaFault;

    LookupAddresseeResponse lookupAddressee(LookupAddresseeRequest request) throws BeaFault;
}
