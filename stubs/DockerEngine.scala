// Stand-in for the Docker engine, which does not run on these machines. It answers the Engine API
// calls that docker-testkit's Spotify executor makes, on 127.0.0.1 at the port of DOCKER_HOST, and runs
// each container as a process here: argv is Entrypoint + Cmd, or stubs/images/<image> + Cmd; env is
// Env plus PORT_<container port>=<host port>; the working directory stands for the container's root,
// where each volume bind's container path links to its host path; stdout/stderr is the log.
package stubs

import java.io.{BufferedReader, IOException, InputStream, InputStreamReader}
import java.net.{InetSocketAddress, ServerSocket, URI, URLDecoder}
import java.nio.ByteBuffer
import java.nio.file.{Files, Paths}
import java.util.UUID
import java.util.concurrent.{ConcurrentHashMap, Executors}

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode
import com.sun.net.httpserver.{HttpExchange, HttpServer}

import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._
import scala.util.Try

object DockerEngine {

  class Container(val id: String, val info: ObjectNode) {
    val log = ArrayBuffer.empty[Array[Byte]]
    @volatile var process: Option[Process] = None
    @volatile var pumps: Seq[Thread] = Nil
  }

  val containers = new ConcurrentHashMap[String, Container]().asScala
  private val json = new ObjectMapper

  lazy val server: HttpServer = {
    val s = HttpServer.create(new InetSocketAddress("127.0.0.1", new URI(sys.env("DOCKER_HOST")).getPort), 50)
    s.setExecutor(Executors.newCachedThreadPool())
    s.createContext("/", ex => try handle(ex) catch {
      case _: IOException => // the client closed a log stream
      case e: Exception => reply(ex, 500, json.createObjectNode().put("message", e.toString).toString)
    } finally ex.close())
    s.start()
    sys.addShutdownHook(containers.values.foreach(remove))
    s
  }

  /** Starts the engine, then runs the main class named by the first argument, if any, with the rest. */
  def main(args: Array[String]): Unit = {
    server
    args.headOption.foreach { main =>
      val run = Try(Class.forName(main).getMethod("main", classOf[Array[String]]).invoke(null, args.tail))
      run.failed.foreach(_.printStackTrace())
      sys.exit(if (run.isSuccess) 0 else 1)
    }
  }

  private def handle(ex: HttpExchange): Unit = {
    val path = ex.getRequestURI.getPath.replaceFirst("^/v[0-9.]+", "").split("/").toList.drop(1)
    val query = Option(ex.getRequestURI.getRawQuery).toList.flatMap(_.split("&")).map(_.split("=", 2))
      .collect { case Array(k, v) => k -> URLDecoder.decode(v, "UTF-8") }.toMap
    (ex.getRequestMethod, path) match {
      // This stub always lists no images, unlike Docker, which returns the images stored locally.
      case ("GET", List("images", "json")) => reply(ex, 200, "[]")
      // The stub pulls nothing and always reports success, whereas Docker fetches the image from
      // its registry.
      case ("POST", List("images", "create")) => reply(ex, 200, """{"status":"pulled"}""")
      case ("POST", List("containers", "create")) =>
        val c = create(json.readTree(ex.getRequestBody), query.get("name"))
        reply(ex, 201, s"""{"Id":"${c.id}"}""")
      case (method, "containers" :: ref :: rest) =>
        containers.values.find(c => c.id == ref || c.info.path("Name").asText == "/" + ref) match {
          case None => reply(ex, 404, """{"message":"no such container"}""")
          case Some(c) => (method, rest) match {
            case ("POST", List("start")) => start(c); reply(ex, 204, "")
            case ("GET", List("json")) =>
              // Only Running is refreshed in this stub. ExitCode, Pid and the timestamps keep
              // their fixed zeros, while Docker reports real values.
              c.info.`with`("State").put("Running", c.process.exists(_.isAlive))
              reply(ex, 200, json.writeValueAsString(c.info))
            case ("POST", List("attach")) => attach(ex, c)
            // The stub kills and removes the container whatever the query says, whereas Docker
            // refuses to remove a running container unless force is set.
            case ("DELETE", Nil) => remove(c); reply(ex, 204, "")
            case _ => reply(ex, 404, "{}")
          }
        }
      case _ => reply(ex, 404, "{}")
    }
  }

  private def reply(ex: HttpExchange, code: Int, body: String): Unit = {
    val bytes = body.getBytes("UTF-8")
    ex.getResponseHeaders.set("Content-Type", "application/json")
    ex.sendResponseHeaders(code, if (bytes.isEmpty) -1 else bytes.length)
    ex.getResponseBody.write(bytes)
  }

  private def create(config: JsonNode, name: Option[String]): Container = {
    val id = UUID.randomUUID().toString.replace("-", "")
    val info = json.readTree(
      """{"Created":0,"Path":"","Args":[],"Image":"","ResolvConfPath":"","HostnamePath":"","HostsPath":"",
        |"Driver":"","ProcessLabel":"","MountLabel":"","AppArmorProfile":"","LogPath":"","RestartCount":0,
        |"State":{"Paused":false,"Pid":0,"ExitCode":0,"StartedAt":0,"FinishedAt":0},
        |"NetworkSettings":{"Ports":{}}}""".stripMargin).asInstanceOf[ObjectNode]
    info.put("Id", id).put("Name", "/" + name.getOrElse(id))
    info.set("Config", config)
    info.set("HostConfig", config.path("HostConfig"))
    val ports = info.`with`("NetworkSettings").`with`("Ports")
    config.path("HostConfig").path("PortBindings").fields.asScala.foreach { binding =>
      val hostPort = Option(binding.getValue.path(0).path("HostPort").asText).filter(_.nonEmpty).getOrElse {
        val socket = new ServerSocket(0)
        try socket.getLocalPort.toString finally socket.close()
      }
      val key = if (binding.getKey.contains("/")) binding.getKey else binding.getKey + "/tcp"
      ports.putArray(key).addObject().put("HostIp", "0.0.0.0").put("HostPort", hostPort)
    }
    val container = new Container(id, info)
    containers(id) = container
    container
  }

  private def start(c: Container): Unit = {
    val config = c.info.path("Config")
    def strings(node: JsonNode) = node.elements.asScala.map(_.asText).toList
    val image = Paths.get("stubs/images", config.path("Image").asText.split(":")(0)).toAbsolutePath.toString
    val entrypoint = strings(config.path("Entrypoint"))
    val root = Files.createTempDirectory("container")
    strings(c.info.path("HostConfig").path("Binds")).map(_.split(":")).foreach { bind =>
      val link = root.resolve(bind(1).stripPrefix("/"))
      Files.createDirectories(link.getParent)
      Files.createSymbolicLink(link, Paths.get(bind(0)))
    }
    // Privileged is ignored in this stub, so the process runs with the test's own rights, unlike
    // Docker.
    val builder = new ProcessBuilder((if (entrypoint.isEmpty) image :: Nil else entrypoint) ++ strings(config.path("Cmd")): _*)
    val env = builder.directory(root.toFile).environment()
    strings(config.path("Env")).map(_.split("=", 2)).foreach(kv => env.put(kv(0), kv.lift(1).getOrElse("")))
    c.info.path("NetworkSettings").path("Ports").fields.asScala.foreach { port =>
      env.put("PORT_" + port.getKey.split("/")(0), port.getValue.path(0).path("HostPort").asText)
    }
    val process = builder.start()
    c.process = Some(process)
    c.pumps = Seq(process.getInputStream -> 1, process.getErrorStream -> 2).map { case (out, stream) => pump(c, out, stream) }
  }

  /** Adds each line of the output to the log as a frame of Docker's multiplexed stream. */
  private def pump(c: Container, out: InputStream, stream: Int): Thread = {
    val thread = new Thread(() => {
      val reader = new BufferedReader(new InputStreamReader(out))
      Try(Iterator.continually(reader.readLine()).takeWhile(_ != null).foreach { line =>
        val text = (line + "\n").getBytes("UTF-8")
        val frame = ByteBuffer.allocate(8 + text.length).put(stream.toByte).put(Array[Byte](0, 0, 0)).putInt(text.length).put(text)
        c.log.synchronized(c.log += frame.array())
      })
    })
    thread.start()
    thread
  }

  private def attach(ex: HttpExchange, c: Container): Unit = {
    ex.getResponseHeaders.set("Content-Type", "application/vnd.docker.raw-stream")
    ex.sendResponseHeaders(200, 0)
    var sent = 0
    while (c.pumps.exists(_.isAlive) || sent < c.log.synchronized(c.log.size)) {
      c.log.synchronized(c.log.drop(sent).toList).foreach { frame =>
        ex.getResponseBody.write(frame)
        sent += 1
      }
      ex.getResponseBody.flush()
      Thread.sleep(50)
    }
  }

  private def remove(c: Container): Unit = {
    c.process.foreach { p =>
      p.descendants().forEach(_.destroyForcibly())
      p.destroyForcibly().waitFor()
    }
    containers.remove(c.id)
  }
}
