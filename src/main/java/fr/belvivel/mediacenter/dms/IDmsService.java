package fr.belvivel.mediacenter.dms;

/**
 * Operations available to clients, implemented by DmsService.DmsServiceBinder.
 */
public interface IDmsService {
  /*
    * Operations that a client can do on this service
    */
    public void addListener(IDmsServiceListener listener);
    public void removeListener(IDmsServiceListener listener);
    
    public void StartServer(String FriendlyName);
    public void StopServer();
}
