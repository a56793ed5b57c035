namespace java com.solleto.read

service ReadHelper {
  string formatBookUrl(1: string url),
  string indexDownload(1: string url),
  string getParseRule(1: string url),
  string makeBook(1: string url)
}
