package fr.belvivel.mediacenter.dms;

/**
 * Operations available to clients, implemented by DmsService.DmsServiceBinder.
 */
public interface IDmsService {
  /*
    * Operations that a client can do on this service
    */
    public void addListener(IDmsServiceListener fileManagerListener);
    public void removeListener(IDmsServiceListener fileManagerListener);
    
    public void StartServer(String FriendlyName);
    public void StopServer();
}
