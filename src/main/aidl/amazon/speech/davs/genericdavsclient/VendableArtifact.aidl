package amazon.speech.davs.genericdavsclient;

parcelable VendableArtifact;
