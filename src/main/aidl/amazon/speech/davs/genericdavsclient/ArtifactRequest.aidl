package amazon.speech.davs.genericdavsclient;

parcelable ArtifactRequest;
