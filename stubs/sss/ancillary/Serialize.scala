// Stand-in for the maker's sss.ancillary.Serialize library: builders that write typed fields to bytes
// and targets that read them back in the same order.
// Layout: Byte 1 byte, Long 8 bytes, String and Array[Byte] a 4 byte length then the bytes, a sequence
// its element count then each element as a byte array, an option a 0/1 byte then the value.
package sss.ancillary

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8

import scala.language.implicitConversions

trait SerializeOps {

  implicit class SerializeOp[T](t: T) {
    def serialize(implicit serializer: Serialize.Serializer[T]): Array[Byte] = serializer.toBytes(t)
  }

  implicit class DeserializeOp(bytes: Array[Byte]) {
    def deserialize[T](implicit serializer: Serialize.Serializer[T]): T = serializer.fromBytes(bytes)
  }
}

object Serialize extends SerializeOps {

  object SerializerOps extends SerializeOps

  trait Serializer[T] {
    def toBytes(t: T): Array[Byte]
    def fromBytes(b: Array[Byte]): T
  }

  trait ToBytes {
    def toBytes: Array[Byte]
    def ++(other: ToBytes): ToBytes = RawBytes(toBytes ++ other.toBytes)
    def ++(bytes: Array[Byte]): Array[Byte] = toBytes ++ bytes
  }

  implicit def toBytesToArray(t: ToBytes): Array[Byte] = t.toBytes

  private case class RawBytes(toBytes: Array[Byte]) extends ToBytes

  private def withLength(bytes: Array[Byte]): Array[Byte] =
    ByteBuffer.allocate(4).putInt(bytes.length).array() ++ bytes

  implicit class ByteSerializer(b: Byte) extends ToBytes {
    def toBytes: Array[Byte] = Array(b)
  }

  implicit class LongSerializer(l: Long) extends ToBytes {
    def toBytes: Array[Byte] = ByteBuffer.allocate(8).putLong(l).array()
  }

  implicit class StringSerializer(s: String) extends ToBytes {
    def toBytes: Array[Byte] = withLength(s.getBytes(UTF_8))
  }

  case class ByteArraySerializer(bytes: Array[Byte]) extends ToBytes {
    def toBytes: Array[Byte] = withLength(bytes)
  }

  case class SequenceSerializer(elements: Seq[ToBytes]) extends ToBytes {
    def toBytes: Array[Byte] =
      elements.foldLeft(ByteBuffer.allocate(4).putInt(elements.size).array())((acc, e) => acc ++ withLength(e.toBytes))
  }

  case class OptionSerializer[T](opt: Option[T], toBuilder: T => ToBytes) extends ToBytes {
    def toBytes: Array[Byte] = opt.fold(Array[Byte](0))(t => 1.toByte +: toBuilder(t).toBytes)
  }

  /** Reads fields one after another from a byte array. */
  class Reader(bytes: Array[Byte]) {
    private val buffer = ByteBuffer.wrap(bytes)
    def byte(): Byte = buffer.get()
    def long(): Long = buffer.getLong()
    def int(): Int = buffer.getInt()
    def array(): Array[Byte] = {
      val result = new Array[Byte](buffer.getInt())
      buffer.get(result)
      result
    }
    def apply[T](target: DeSerializeTarget[T]): T = target.read(this)
  }

  trait DeSerializeTarget[T] {
    def read(reader: Reader): T
  }

  implicit object ByteDeSerialize extends DeSerializeTarget[Byte] {
    def read(reader: Reader): Byte = reader.byte()
  }

  implicit object LongDeSerialize extends DeSerializeTarget[Long] {
    def read(reader: Reader): Long = reader.long()
  }

  implicit object StringDeSerialize extends DeSerializeTarget[String] {
    def read(reader: Reader): String = new String(reader.array(), UTF_8)
  }

  object ByteArrayDeSerialize extends DeSerializeTarget[Array[Byte]] {
    def read(reader: Reader): Array[Byte] = reader.array()
    def apply[T](fromBytes: Array[Byte] => T): DeSerializeTarget[T] = reader => fromBytes(reader.array())
  }

  case class SequenceDeSerialize[T](fromBytes: Array[Byte] => T) extends DeSerializeTarget[Seq[T]] {
    def read(reader: Reader): Seq[T] = Seq.fill(reader.int())(fromBytes(reader.array()))
  }

  case class OptionDeSerialize[T](target: DeSerializeTarget[T]) extends DeSerializeTarget[Option[T]] {
    def read(reader: Reader): Option[T] = if (reader.byte() == 0) None else Some(reader(target))
  }

  implicit class SerializeHelper(bytes: Array[Byte]) {
    private def reader = new Reader(bytes)

    def extract[A](implicit a: DeSerializeTarget[A]): A = reader(a)

    def extract[A, B](a: DeSerializeTarget[A], b: DeSerializeTarget[B]): (A, B) = {
      val r = reader
      (r(a), r(b))
    }

    def extract[A, B, C](a: DeSerializeTarget[A], b: DeSerializeTarget[B], c: DeSerializeTarget[C]): (A, B, C) = {
      val r = reader
      (r(a), r(b), r(c))
    }

    def extract[A, B, C, D](a: DeSerializeTarget[A], b: DeSerializeTarget[B], c: DeSerializeTarget[C],
                            d: DeSerializeTarget[D]): (A, B, C, D) = {
      val r = reader
      (r(a), r(b), r(c), r(d))
    }

    def extract[A, B, C, D, E](a: DeSerializeTarget[A], b: DeSerializeTarget[B], c: DeSerializeTarget[C],
                               d: DeSerializeTarget[D], e: DeSerializeTarget[E]): (A, B, C, D, E) = {
      val r = reader
      (r(a), r(b), r(c), r(d), r(e))
    }

    def extract[A, B, C, D, E, F](a: DeSerializeTarget[A], b: DeSerializeTarget[B], c: DeSerializeTarget[C],
                                  d: DeSerializeTarget[D], e: DeSerializeTarget[E],
                                  f: DeSerializeTarget[F]): (A, B, C, D, E, F) = {
      val r = reader
      (r(a), r(b), r(c), r(d), r(e), r(f))
    }

    def extract[A, B, C, D, E, F, G](a: DeSerializeTarget[A], b: DeSerializeTarget[B], c: DeSerializeTarget[C],
                                     d: DeSerializeTarget[D], e: DeSerializeTarget[E], f: DeSerializeTarget[F],
                                     g: DeSerializeTarget[G]): (A, B, C, D, E, F, G) = {
      val r = reader
      (r(a), r(b), r(c), r(d), r(e), r(f), r(g))
    }
  }
}
